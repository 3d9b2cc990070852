/*
 * Runs the library's local web server against a files directory filled by hand and requests pages
 * from it over HTTP on loopback. Two assets are copied to where the server looks, processAppInit
 * is run, and getLocalServerDomain then gives the server's address. The test checks a page, a
 * script with a query string, a path that climbs out of the web root, the full-path form the main
 * screen uses, and a file outside the web folder.
 */
package m.client.android.library.core.lws.webserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.utils.AppManifestManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebServerTest {

    @Test
    public void servesThePagesAndTheBridgeScriptOnLoopback() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the web root Startup copies from the assets
        for (String page : new String[] {"res/www/html/index.html", "res/www/wni/wnInterface.js"}) {
            File file = new File(activity.getFilesDir(), page);
            file.getParentFile().mkdirs();
            // Copies each asset byte for byte; the mkdirs above creates the res/www subfolders
            // first, because FileOutputStream does not create them.
            try (InputStream in = activity.getAssets().open(page); OutputStream out = new FileOutputStream(file)) {
                out.write(AppManifestManager.getBytesFromInputstream(in));
            }
        }
        CommonLibHandler.getInstance().processAppInit(activity, false);
        String domain = WebServer.getLocalServerDomain();
        assertTrue(domain.startsWith("http://127.0.0.1:"));

        HttpURLConnection page = get(domain + "/res/www/html/index.html");
        assertEquals(200, page.getResponseCode());
        assertTrue(read(page).contains("<h1>GTMS</h1>"));

        // The query string ?v=1 must not stop the file from being found.
        HttpURLConnection script = get(domain + "/res/www/wni/wnInterface.js?v=1");
        assertEquals(200, script.getResponseCode());
        assertTrue(read(script).contains("WNInterface.wnCommonInterface"));

        // A path with .. segments gets 404 instead of reaching a file above the web root.
        assertEquals(404, get(domain + "/res/www/../../Manifest.xml").getResponseCode());

        // the main screen asks for its page by the web folder's full path; other files are not served
        assertTrue(read(get(domain + activity.getFilesDir() + "/res/www/html/index.html")).contains("<h1>GTMS</h1>"));
        File other = new File(activity.getFilesDir(), "notes.txt");
        try (OutputStream out = new FileOutputStream(other)) {
            out.write("private notes".getBytes(StandardCharsets.UTF_8));
        }
        // This file sits in the files directory but outside res/www, so its text must not come
        // back.
        assertFalse(read(get(domain + other.getAbsolutePath())).contains("private notes"));
    }

    private static HttpURLConnection get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Five-second connect and read timeouts keep a hung server from stalling the test.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        return connection;
    }

    private static String read(HttpURLConnection connection) throws Exception {
        // a file the handler does not find answers 404 with what it wrote
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(AppManifestManager.getBytesFromInputstream(in), StandardCharsets.UTF_8);
        }
    }
}
