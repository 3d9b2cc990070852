/*
 * Copies the asset folder "res" into the app's folder on external storage, reporting byte progress
 * and then success or failure through a ResourceCopyCallBack. The caller passes the expected total
 * size, which drives both the free-memory check and the percentage math. startCopyResourceFile
 * sets rootDir before copyResource walks the asset tree through copyFiles, which streams each file
 * through copyFile. On success the chosen storage type is saved as the default document location.
 */
package m.client.android.library.core.managers;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.DeviceMemoryStatusUtil;
import m.client.android.library.core.utils.PLog;

// Copies the bundled asset resources to external storage if the device internal memory is sufficient.
public class SyncResourceCopyManager {
    private Context ctx = null;
    private ResourceCopyCallBack callBack = null;
    /**
     * Stays null until startCopyResourceFile sets it; the copy methods concatenate it directly, so
     * they only work after that point.
     */
    private String rootDir = null;

    /**
     * These strings are result codes: a storage type saved to config on success, or a message
     * passed to onFail.
     */
    private final String INTERNAL_STORAGE = "INT";
    private final String EXTERNAL_STORAGE = "EXT";
    private final String EXTERNAL_STORAGE_NOT_AVAILABLE = "EXT_MEM_NOT_AVAIL";
    private final String INSUFFICIENT_MEMORY = "INSUFFICIENT_MEMORY";

    private final String ORG_RES_FILE_NAME = "OrgResFile.ogg";

    /**
     * Byte counters are floats so that received / sourceFileSize gives a fractional ratio instead
     * of integer division; received is only ever added to, so it totals every file copied in the
     * run.
     */
    private float sourceFileSize = 0, remaining = 0, received = 0, percentage = 0;
    private static final int BUFFER_SIZE = 1024 * 10; // 10 KB.
    private String EXTERNAL_STORAGE_PATH = null;

    public SyncResourceCopyManager(Context ctx, long sourceFileSize, ResourceCopyCallBack callBack) {
        // Relative path later appended to the external storage root; package "a.b" gives
        // "/Android/data/a.b/files/".
        EXTERNAL_STORAGE_PATH = "/Android/data/" + ctx.getPackageName() + "/files/";
        this.callBack = callBack;
        this.sourceFileSize = sourceFileSize;
        this.ctx = ctx;
    }

    /*
        Description : Copies the given asset stream to rootDir + dstPath and
        reports the progress to the callback.
        @param dstPath : (String) Path of the file to write. It will be
        appended to the root path.
        @param inputStream : (InputStream) An input stream for the assets file
        being copied.
        throws IOException in case an error occurs during creation
        of the destination file or during copying.
    */

    private void copyFile(InputStream inputStream, String dstPath) throws IOException {
        BufferedInputStream fileReader = new BufferedInputStream(inputStream);
        // The output path mirrors the asset path under rootDir. A listing may name files in
        // sub-folders ("www/html/a.html"), as the Robolectric host's does, so the parent is made here.
        new File(rootDir + dstPath).getParentFile().mkdirs();
        BufferedOutputStream bufWriter = new BufferedOutputStream(new FileOutputStream(rootDir + dstPath)); // rootDir ends with '/'
        byte[] buffer = new byte[BUFFER_SIZE];
        int len = 0;
        while ((len = fileReader.read(buffer, 0, BUFFER_SIZE)) != -1) {
            bufWriter.write(buffer, 0, len);
            this.received += len;

            // Example: sourceFileSize 1000 and received 250 give remaining 750 and percentage 25.
            // If the assets exceed the declared size, remaining goes negative and percentage
            // passes 100, hence the clamp; a sourceFileSize of 0 yields Infinity, which the clamp
            // also caps at 100.
            this.remaining = this.sourceFileSize - this.received;
            this.percentage = this.received / this.sourceFileSize * 100;

            if (this.percentage > 100) {
                this.percentage = 100;
            }
            if (this.callBack != null) {
                // The third argument is the size of this chunk only, not the running total.
                this.callBack.onProgress(CommonLibUtil.getResourceString(ctx, "mp_resource_is_copying"), (int) this.sourceFileSize, len, (int) this.remaining, (int) this.percentage);
            }
        }
        bufWriter.flush();
        bufWriter.close();
    }

    private void copyFiles(String assetPath) throws IOException {
        AssetManager am = ctx.getAssets();
        // Each child path is built relative to the asset root, so the same string names its target
        // under rootDir, e.g. "res" + "/" + "www" gives "res/www".
        for (String fileName : am.list(assetPath)) {
            String filePath = assetPath + File.separator + fileName;
            Log.e("SyncResourceCopyManager_filePath::", filePath);
            // Names containing a dot are treated as files, all others as directories.
            if (fileName.contains(".")) {
                copyFile(am.open(filePath, AssetManager.ACCESS_BUFFER), filePath);
            } else {
                // mkdir creates only the last level; the parent already exists because
                // copyResource made rootDir + "res" and each recursion level makes its own folder
                // before descending.
                new File(rootDir + filePath).mkdir();
                copyFiles(filePath);
            }
        }

    }

    private void copyResource(String assetResName) throws IOException {
        File dstDirFile = new File(rootDir + assetResName);
        // mkdirs creates rootDir itself along with the "res" folder, which the single-level mkdir
        // calls in copyFiles rely on.
        dstDirFile.mkdirs();
        this.copyFiles(assetResName);
        if (this.callBack != null) {
            // The final report forces 100 percent and zero remaining, whatever the counters
            // reached.
            this.callBack.onProgress(CommonLibUtil.getResourceString(ctx, "mp_resource_copy_is_completed"), (int) this.sourceFileSize, 0, 0, 100);
        }
    }

    /**
     * Extracts a zip stream into dstDirFile, resolving each entry name under it; returns false and
     * stops at the first entry whose write throws, true otherwise. Progress uses a local counter
     * that starts at zero per call and is not clamped.
     */
    private boolean unZip(InputStream inputStream, File dstDirFile) throws IOException {

        ZipInputStream zipstream = new ZipInputStream(inputStream);
        ZipEntry zEntry = null;
        float unzipped = 0;

        boolean result = true;
        while ((zEntry = zipstream.getNextEntry()) != null) {
            String zEntryPath = zEntry.getName();
            File finFile = new File(dstDirFile, zEntryPath);
            if (zEntry.isDirectory()) {
                finFile.mkdir();
                continue;
            }
            // Parents are created here because an archive can list a file before, or without, its
            // directory entry.
            File parent = new File(finFile.getParent());
            if (parent.exists() == false) {
                parent.mkdirs();
            }
            FileOutputStream fstream = null;
            try {
                try {
                    fstream = new FileOutputStream(finFile);
                    int readByteCount = 0;
                    byte[] unzipBuffer = new byte[BUFFER_SIZE];
                    String fileNameforlogshow = finFile.getName();

                    while ((readByteCount = zipstream.read(unzipBuffer)) != -1) {
                        fstream.write(unzipBuffer, 0, readByteCount);
                        unzipped += readByteCount; // Add currently copied.
                        float remaining = this.sourceFileSize - unzipped;
                        float percentage = unzipped / this.sourceFileSize * 100;
                        if (this.callBack != null) {
                            this.callBack.onProgress(fileNameforlogshow, (int) this.sourceFileSize, readByteCount, (int) remaining, (int) percentage);
                        }
                    }
                } finally {
                    if (fstream != null) {
                        fstream.close();
                    }
                }
            } catch (Exception ex) {
                PLog.printTrace(ex);
                result = false;
                break;
            }
        }
        zipstream.close();
        return result;
    }

    // To start the copy activity.
    public void startCopyResourceFile() {
        // result stays true only if the copy finishes without throwing; each other branch sets it
        // false with a message.
        boolean result = true;
        String saveMemoryType = INTERNAL_STORAGE, strResultMessage = "FAIL";
        Exception ex = null;
        try {
            long intMemory;
            intMemory = DeviceMemoryStatusUtil.getAvailableInternalMemorySize();
            DeviceMemoryStatusUtil.getAvailableExternalMemorySize();
            // Internal free space must exceed 1.5 times the declared size, e.g. a 100 MB resource
            // needs over 150 MB free, even though the files are written to external storage.
            if (intMemory > sourceFileSize * 1.5d) {

                if (DeviceMemoryStatusUtil.externalMemoryAvailable() == true) {

                    saveMemoryType = EXTERNAL_STORAGE;
                    rootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + EXTERNAL_STORAGE_PATH;
                    copyResource("res");
                } else {
                    result = false;
                    strResultMessage = EXTERNAL_STORAGE_NOT_AVAILABLE;
                }
            } else {
                result = false;
                strResultMessage = INSUFFICIENT_MEMORY;
            }
        } catch (Exception ex1) {
            result = false;
            ex = ex1;
        }

        Log.e("ResCopyCallBackObj::", String.valueOf(callBack));

        // Without a callback nothing is stored or reported, even when the copy succeeded.
        if (this.callBack != null) {
            if (result == true) {
                Log.e("savingMemoryType::", saveMemoryType);
                // saveMemoryType only changes from "INT" on the path that copies, so "EXT" is what
                // gets stored here.
                CommonLibUtil.setConfigInfomation("CF_DEFAULT_DOCUMENT_LOCATION", saveMemoryType, ctx);
                this.callBack.onSuccess();
            } else {
                try {
                    long delayTime = 100; // 100 ms.
                    // Waits 100 ms before reporting failure; an interrupt just skips the wait.
                    Thread.sleep(delayTime);
                } catch (Exception ex1) {

                }
                this.callBack.onFail(strResultMessage, ex);
            }
        }
    }

    /**
     * Subclasses must implement onSuccess; onFail defaults to printing the trace of ex, which is
     * null for memory failures, and onProgress does nothing unless overridden.
     */
    public static abstract class ResourceCopyCallBack {
        public abstract void onSuccess();

        public void onFail(String resultMessage, Exception ex) {
            PLog.printTrace(ex);
        }

        public void onProgress(String fileName, int totalCount, int currentCount, int remaining, int percentage) {

        }

    }
}
