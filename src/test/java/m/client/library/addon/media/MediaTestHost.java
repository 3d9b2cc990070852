/*
 * Sets up a Robolectric device for the media add-on tests and drives the main screen's javascript
 * bridge from them. The constructor resets shared state in a fixed order: the FileProvider cache,
 * the storage root, permissions, the static indexed list and a fake media store provider. It then
 * initialises the library and launches MainActivity on index.html. Tests call the bridge with
 * call, follow the screen it starts with moved, capture or returnResult, and read the page's
 * answer with pageGot. The static indexed list is shared by the provider and contentUri, and a
 * file's position in it is its media id.
 */
package m.client.library.addon.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jalritia.gtms.mobile.AppHost;
import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.control.AbstractInterface;
import m.client.android.library.core.view.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The device's part for the media tests: mounted external storage, granted media permissions, the media
 * store (authority "media": files are indexed when scanned or when a test puts them there), and the running
 * main screen whose bridge the page calls.
 */
final class MediaTestHost {

    /** What the device's media store has indexed. */
    static final List<File> indexed = new ArrayList<>();

    final MainActivity screen;
    final CommonLibHandler handler;

    MediaTestHost() throws Exception {
        // FileProvider keeps its path strategies in a static map that outlives one test; clearing
        // it makes the next lookup read the paths again against the storage root set below.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // The root is taken as the parent of a public directory, so getExternalStorageDirectory
        // and getExternalStoragePublicDirectory agree on one tree.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory("x").getParentFile().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO);
        // The list is static, so one left by an earlier test would keep its ids; clearing it
        // before the provider is registered makes every test start with no indexed files.
        indexed.clear();
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);

        handler = CommonLibHandler.getInstance();
        // The library is initialised from a throwaway activity before g_strHTMLDirForWeb is read
        // for TARGET_URL.
        handler.processAppInit(Robolectric.buildActivity(Activity.class).setup().get(), false);
        Parameters params = new Parameters();
        params.putParam("TARGET_URL", handler.g_strHTMLDirForWeb + "www/html/index.html");
        screen = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("PARAMS", params)).setup().get();
    }

    /** A page's call through the bridge the screen registered. */
    String call(String method, String jsonArray) throws Exception {
        // The bridge is whatever object the screen registered under "WNInterface"; the cast fails
        // if it is not an AbstractInterface.
        AbstractInterface bridge = (AbstractInterface) shadowOf(screen.getWebView()).getJavascriptInterface("WNInterface");
        return bridge.wnCommonInterface(method, jsonArray);
    }

    /** The screen the call moved to, as Controller/the bridge started it for a result. */
    ShadowActivity.IntentForResult moved(int requestCode) {
        ShadowActivity.IntentForResult moved = shadowOf(screen).getNextStartedActivityForResult();
        // getNextStartedActivityForResult takes the start off Robolectric's queue, so each start
        // can be checked once. No start, or one with another request code, fails the test with
        // both codes in the message.
        if (moved == null || moved.requestCode != requestCode) {
            throw new AssertionError("expected a screen for " + requestCode + ", got " + (moved == null ? null : moved.requestCode));
        }
        return moved;
    }

    /** Hands the finished screen's result back to the main screen, as the system does. */
    void returnResult(ShadowActivity.IntentForResult moved, Activity finished) {
        shadowOf(screen).receiveResult(moved.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** The capture screen asks the device's camera app, which writes the file (or is cancelled). */
    void capture(int screenId, Class<? extends Activity> type, String uriKey, boolean taken) throws Exception {
        ShadowActivity.IntentForResult moved = moved(screenId);
        Activity capture = Robolectric.buildActivity(type, moved.intent).setup().get();
        ShadowActivity.IntentForResult camera = shadowOf(capture).getNextStartedActivityForResult();
        // Only request code 61448 expects an image capture; any other code expects a video
        // capture.
        assertEquals(screenId == 61448 ? MediaStore.ACTION_IMAGE_CAPTURE : MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.getAction());
        if (taken) {
            // For a taken shot, the file is written at the path the main screen holds under uriKey
            // before RESULT_OK is sent, as the camera app would leave it.
            file((String) screen.getParameters().getParam(uriKey));
        }
        // The result goes back in two hops: from the camera to the capture screen, then from the
        // capture screen to the main screen.
        shadowOf(capture).receiveResult(camera.intent, taken ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        returnResult(moved, capture);
    }

    /** The javascript: URL the page got that starts with the prefix (waits for background work). */
    String pageGot(String prefix) throws InterruptedException {
        // String.valueOf turns a not-yet-loaded null URL into "null", so startsWith never throws
        // while AppHost.runUntil polls with its limit of 5000.
        AppHost.runUntil(() -> String.valueOf(AppHost.url(screen.getWebView())).startsWith(prefix), 5000);
        return AppHost.url(screen.getWebView());
    }

    /** The device's media store: answers for indexed files, by id or by a _data LIKE pattern. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Any method name is treated as a scan. arg is a file path, added only if it exists as a
         * file and isn't already indexed, so a rescan keeps the file's id.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // MediaStore.scanFile: index the file
            if (arg != null && new File(arg).isFile() && !indexed.contains(new File(arg))) {
                indexed.add(new File(arg));
            }
            return new Bundle();
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // A null projection gets the default column set; a requested column not handled below,
            // such as orientation, is filled with 0.
            String[] columns = projection != null ? projection
                    : new String[] {"_id", "_data", "_display_name", "date_modified", "_size", "orientation"};
            MatrixCursor cursor = new MatrixCursor(columns);
            String last = uri.getLastPathSegment();
            for (int i = 0; i < indexed.size(); i++) {
                File file = indexed.get(i);
                // A numeric last segment selects by id, which is the file's index in indexed, so
                // .../media/1 returns only indexed.get(1). Any other URI filters by the first
                // selection argument and ignores the selection text.
                boolean byId = last != null && last.matches("\\d+");
                if (byId ? Integer.parseInt(last) != i : !matches(file.getPath(), args)) {
                    continue;
                }
                Object[] row = new Object[columns.length];
                for (int c = 0; c < columns.length; c++) {
                    switch (columns[c]) {
                        case "_id": row[c] = i; break;
                        case "_data": row[c] = file.getPath(); break;
                        case "_display_name": row[c] = file.getName(); break;
                        // lastModified is in milliseconds and the column is in seconds, so 5000
                        // becomes 5.
                        case "date_modified": row[c] = file.lastModified() / 1000; break;
                        case "_size": row[c] = file.length(); break;
                        default: row[c] = 0;
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        /**
         * No arguments match every file. A trailing % makes a prefix match, so "/sdcard/DCIM/%"
         * matches "/sdcard/DCIM/a.jpg"; otherwise the path must equal the argument.
         */
        private static boolean matches(String path, String[] args) {
            if (args == null || args.length == 0) {
                return true;
            }
            String pattern = args[0].trim();
            return pattern.endsWith("%") ? path.startsWith(pattern.substring(0, pattern.length() - 1)) : path.equals(pattern);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Returns how many files were removed. Because ids are list positions, removing a file
            // shifts the ids of those after it.
            int before = indexed.size();
            indexed.removeIf(file -> matches(file.getPath(), args));
            return before - indexed.size();
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A small file, as the camera, the microphone or another app left it. */
    static File file(String path) throws Exception {
        File file = new File(path);
        // Creates missing parent directories and writes three bytes, replacing any existing
        // content.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        return file;
    }

    static View view(Activity screen, String id) {
        // The id name is resolved to a resource id in the screen's own package at run time.
        return screen.findViewById(screen.getResources().getIdentifier(id, "id", screen.getPackageName()));
    }

    /** The content Uri the media store gives the indexed file. */
    static Uri contentUri(File file) {
        // indexOf gives -1 for a file that is not indexed. ".../media/-1" then fails the \d+ check
        // in query, which falls back to filtering by arguments. The images path is used whatever
        // the file type.
        int id = indexed.indexOf(file);
        return Uri.parse("content://media/external/images/media/" + id);
    }
}
