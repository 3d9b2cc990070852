/*
 * Content provider that serves files read-only: openFile treats the URI's path as a file-system
 * path and opens it. Every other data operation throws UnsupportedOperationException, and onCreate
 * does no setup.
 */
package m.client.android.library.core.managers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

import m.client.android.library.core.utils.PLog;

/**
 * Content 를 이용한 파일 접근을 위한 ContentProvider 클래스
 *
 */
public class LocalFileContentProvider extends ContentProvider
{
    /**
     * Prepended by constructUri to paths that are not absolute URIs.
     */
    private static final String URI_PREFIX = "";

    /**
     * ContentProvider URI 를 구성하는 함수
     *
     * @param szFilePath : 파일 경로
     * @return szFilePath path 가 절대 경로가 아닌 경우 URI_PREFIX 를 붙여 리턴
     */
    public static String constructUri(String szFilePath) {
        if (!Uri.parse(szFilePath).isAbsolute())
        {
            szFilePath = URI_PREFIX + szFilePath;
        }

        return szFilePath;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        PLog.i("", "--> ParcelFileDescriptor uri path[" + uri.getPath() + "], mode[" + mode + "]");

        // Only the URI's path is used, so authority and query are ignored. The mode is logged, but
        // the file always opens read-only.
        File file = new File(uri.getPath());
        ParcelFileDescriptor paracel = null;

        try {
            paracel = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException e) {
            PLog.e("", "Error finding: " + file.getPath() + "\n" + e.toString());
        }

        return paracel;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }
}
