/*
 * Robolectric tests that run real add-on file jobs on the started app's main screen: downloads
 * from a local AppServer, and asynchronous copies from assets or files. Each setup starts the
 * server before the app and points it at a temporary folder holding a copy of the sample file and
 * an empty file. Each job's callbacks append a line to calls, and the helpers wait with
 * AppHost.runUntil for the first line before asserting on its text.
 */
package m.client.library.addon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import appserver.AppServer;
import jalritia.gtms.mobile.AppHost;
import jalritia.gtms.mobile.BaseActivity;
import jalritia.gtms.mobile.Startup;
import m.client.library.addon.file.AsyncCopyManager;
import m.client.library.addon.netext.HttpDownloadManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/** The add-ons' file download (HttpDownloadManager) and asynchronous copy (AsyncCopyManager), on the running main screen. */
@RunWith(RobolectricTestRunner.class)
public class FileTransferJobsTest {

    /**
     * Base URL for the files served from the temporary folder that setup points the server at.
     */
    private static final String FILES = "http://127.0.0.1:18080/gtms/files/";

    @Rule
    public TemporaryFolder serverFiles = new TemporaryFolder();

    private AppServer server;
    private BaseActivity main;
    /** callbacks in arrival order: "success <source> <path> <alias>" / "success" / "fail <code or type> [<message>]" */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void startTheApp() throws Exception {
        // sample.txt is copied in from the stubs and empty.txt is created with zero bytes, giving
        // one good file and one empty one to serve.
        Files.copy(Paths.get("stubs/server/files/sample.txt"), serverFiles.getRoot().toPath().resolve("sample.txt"));
        serverFiles.newFile("empty.txt");
        Properties settings = AppServer.loadSettings();
        // Only the files folder is changed from the loaded settings, pointing it at this test's
        // temporary folder.
        settings.setProperty("files", serverFiles.getRoot().getPath());
        server = new AppServer(settings).start();
        main = AppHost.startApp();
    }

    @After
    public void stopServer() {
        // Each test starts its own server, so each one is stopped here.
        server.stop();
    }

    private String download(String name) throws Exception {
        // Cleared first so the waits below see only this download's callbacks.
        calls.clear();
        new HttpDownloadManager(main, new HttpDownloadManager.HttpDownloadInterface() {
            public void onSuccess(int code, JSONObject headers, JSONObject result) {
                // A success is recorded as the stored file's full path, its doc-relative path and
                // the alias, matching the expected strings in the tests.
                calls.add("success " + result.optString("source") + " " + result.optString("path") + " " + result.optString("alias"));
            }

            public void onFail(int code, JSONObject headers, String result) {
                calls.add("fail " + code + " " + result);
            }

            public void onProgress(long total, long current) {
            }
        }, FILES + name, "doc://downloads", "GET", null, null, "UTF-8", "5000", "N", "");
        assertTrue("no callback for " + name, AppHost.runUntil(() -> !calls.isEmpty(), 10000));
        // the first callback is the only one
        assertFalse(String.valueOf(calls), AppHost.runUntil(() -> calls.size() > 1, 300));
        return calls.get(0);
    }

    @Test
    public void aDownloadStoresTheFileAndReportsWhereItIs() throws Exception {
        // Canonical path, because the reported source is compared as text with this folder.
        File dir = new File(main.getFilesDir(), "downloads").getCanonicalFile();
        assertEquals("success " + dir + "/sample.txt /downloads/sample.txt doc", download("sample.txt"));
        byte[] served = Files.readAllBytes(Paths.get("stubs/server/files/sample.txt"));
        assertArrayEquals(served, Files.readAllBytes(new File(dir, "sample.txt").toPath()));

        // not overwriting: the second copy takes the next free name
        assertEquals("success " + dir + "/sample(1).txt /downloads/sample(1).txt doc", download("sample.txt"));
        assertArrayEquals(served, Files.readAllBytes(new File(dir, "sample(1).txt").toPath()));
    }

    @Test
    public void aMissingOrEmptyFileFailsOnly() throws Exception {
        assertEquals("fail 404 file not found: missing.txt", download("missing.txt"));
        // A missing file reports the server's 404 with its message. An empty body arrives with 200
        // but is still a failure, with no file name in the message.
        assertEquals("fail 200 file not found", download("empty.txt"));
    }

    private String copy(String source, String target) throws Exception {
        calls.clear();
        // Unlike the download, this copy job runs only once start() is called.
        new AsyncCopyManager(main, source, target, 0, new AsyncCopyManager.CopyCallBack() {
            public void onSuccess(boolean isFile) {
                calls.add("success");
            }

            public void onFail(String errorType, Exception exception) {
                calls.add("fail " + errorType);
            }
        }, "YES", false).start();
        assertTrue("no callback for " + source, AppHost.runUntil(() -> !calls.isEmpty(), 10000));
        // Only the first callback is checked here.
        return calls.get(0);
    }

    @Test
    public void anAssetFolderIsCopiedWhenThereIsRoomAndFailsOtherwise() throws Exception {
        File target = new File(main.getFilesDir(), "copy/www");
        // Room is given by registering block counts for the data directory with ShadowStatFs:
        // 100000 total, free and available.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        assertEquals("success", copy("file:///android_asset/res/www", target.getPath()));
        for (String file : new String[] {"html/index.html", "wni/wnInterface.js", "timage/vehicle.jpg"}) {
            assertArrayEquals(file, Files.readAllBytes(Paths.get("src/main/assets/res/www", file)),
                    Files.readAllBytes(new File(target, file).toPath()));
        }

        // A missing asset folder and a missing data file both end in the plain FAIL type.
        assertEquals("fail FAIL", copy("file:///android_asset/res/none", target.getPath()));
        assertEquals("fail FAIL", copy(new File(main.getFilesDir(), "none").getPath(), target.getPath()));

        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 0, 0); // a full disk
        // With zero free and available blocks, the same copy fails with its own error type instead
        // of FAIL.
        assertEquals("fail INSUFFICIENT_MEMORY", copy("file:///android_asset/res/www", target.getPath()));
    }
}
