package m.client.android.library.core.networks.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import appserver.AppServer;
import jalritia.gtms.mobile.AppHost;
import jalritia.gtms.mobile.BaseActivity;
import jalritia.gtms.mobile.R;
import jalritia.gtms.mobile.Startup;
import jalritia.gtms.mobile.implementation.HttpDefaultNetworkManager;
import m.client.android.library.core.common.LibDefinitions;
import m.client.android.library.core.control.AbstractInterface;
import m.client.android.library.core.managers.HttpBinaryTransManager;
import m.client.android.library.core.model.NetReqOptions;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The framework's page request and multipart upload, from the running main screen to the app-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HttpJobsTest {

    @Rule
    public TemporaryFolder serverFiles = new TemporaryFolder();

    private AppServer server;
    private BaseActivity main;

    @Before
    public void startTheApp() throws Exception {
        Properties settings = AppServer.loadSettings();
        settings.setProperty("files", serverFiles.getRoot().getPath()); // uploads land here, not in stubs/
        server = new AppServer(settings).start();
        main = AppHost.startApp();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** What the page's bridge call wnRequestData sends back as javascript:, made on the WebView's bridge thread. */
    private String request(String trCode, String body, String callback, String server) throws Exception {
        AbstractInterface bridge = (AbstractInterface) shadowOf(main.getWebView()).getJavascriptInterface("WNInterface");
        String params = new JSONArray().put(trCode).put(body).put(callback).put(server).toString();
        Thread page = new Thread(() -> {
            try {
                bridge.wnCommonInterface("wnRequestData", params);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        page.start();
        page.join(5000);
        String expected = "javascript:" + callback + "(";
        assertTrue("no answer for " + trCode, AppHost.runUntil(() -> {
            String url = AppHost.url(main.getWebView());
            return url != null && url.startsWith(expected);
        }, 10000));
        return AppHost.url(main.getWebView());
    }

    @Test
    public void aPageRequestReturnsTheServersAnswerToThePageCallback() throws Exception {
        assertEquals("javascript:onLots({\"lot\":\"L-9\",\"items\":[1,2]})",
                request("api/dispatch/LotList", "{\"lot\":\"L-9\",\"items\":[1,2]}", "onLots", "GW_SVR"));
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue("the wait dialog was not shown", wait instanceof ProgressDialog);
        assertFalse("the wait dialog stays on screen", wait.isShowing());

        // a result_code other than "200" goes to the page's error callback, with the connection-error toast
        String connectionError = main.getString(R.string.mp_network_connection_error);
        assertEquals("javascript:onFail({\"code\":\"404\",\"message\":\"" + connectionError + "\"})",
                request("dispatch/Unknown", "{\"lot\":\"L-9\"}", "onFail", "GW_SVR"));
        assertEquals(connectionError, ShadowToast.getTextOfLatestToast());

        // a server that the app config does not name answers the page's callback with 9996
        assertEquals("javascript:onNone({\"code\":\"9996\",\"message\":\"" + LibDefinitions.messages.ERROR_MSG_CANT_FIND_NETWORK + "\"})",
                request("api/dispatch/LotList", "{}", "onNone", "NO_SUCH_SVR"));
    }

    @Test
    public void aSuccessfulAnswerWithANullOrTextBodyReachesThePageCallback() throws Exception {
        HttpDefaultNetworkManager manager = new HttpDefaultNetworkManager();
        for (String body : new String[] {"null", "\"배차 완료\""}) {
            int id = HttpPacketManager.getInstance().putPacketInfo("api/dispatch/Done", new NetReqOptions(), "onDone", null, main);
            manager.getResponseData(new Header[0],
                    "{\"head\":{\"result_code\":\"200\",\"screen_id\":\"" + id + "\"},\"body\":" + body + "}", id);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("javascript:onDone(" + body + ")", AppHost.url(main.getWebView()));
        }
    }

    /** Uploads the files (a JSON array of the bridge's file entries) with HttpBinaryTransManager; its callback's answer. */
    private String[] upload(String files) throws InterruptedException {
        AtomicReference<String[]> result = new AtomicReference<>();
        new HttpBinaryTransManager("http://127.0.0.1:18080/gtms/upload", null, "{\"lot\":\"L-9\"}", files,
                true, true, new HttpBinaryTransManager.HttpBinaryTransCallBack() {
                    @Override
                    public void onSuccess(String header, String body) {
                        result.set(new String[] {header, body});
                    }

                    @Override
                    public void onFail(String error) {
                        result.set(new String[] {"FAIL", error});
                    }
                }, main, "UTF-8", "5000");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue("no progress dialog", progress instanceof ProgressDialog && progress.isShowing());

        assertTrue("no callback", AppHost.runUntil(() -> result.get() != null, 10000));
        assertTrue("the progress dialog stays on screen", AppHost.runUntil(() -> !progress.isShowing(), 2000));
        return result.get();
    }

    private static String fileEntry(File file) {
        return "{\"name\":\"photo\",\"localpath\":\"" + file.getAbsolutePath() + "\",\"mimetype\":\"image/jpeg\"}";
    }

    @Test
    public void aMultipartUploadEndsInOnSuccessWithTheStoredFile() throws Exception {
        File photo = new File(main.getFilesDir(), "sign.jpg");
        byte[] bytes = "signature bytes \u0000\u00ff end".getBytes("ISO-8859-1");
        Files.write(photo.toPath(), bytes);

        String[] result = upload("[" + fileEntry(photo) + "]");
        assertEquals(200, new JSONObject(result[0]).getInt("code"));
        JSONObject body = new JSONObject(result[1]).getJSONObject("body");
        assertEquals("L-9", body.getJSONObject("params").getString("lot"));
        JSONObject stored = body.getJSONArray("files").getJSONObject(0);
        assertEquals("photo", stored.getString("name"));
        assertArrayEquals(bytes, Files.readAllBytes(new File(serverFiles.getRoot(), stored.getString("stored")).toPath()));

        // a file that cannot be read fails the upload, in one piece or (3 MB and more) in chunks
        File missing = new File(main.getFilesDir(), "missing.jpg");
        assertEquals("FAIL", upload("[" + fileEntry(missing) + "]")[0]);
        File large = new File(main.getFilesDir(), "large.jpg");
        Files.write(large.toPath(), new byte[3 * 1048576]);
        assertEquals("FAIL", upload("[" + fileEntry(large) + "," + fileEntry(missing) + "]")[0]);
    }
}
