package m.client.library.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.QRScannActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import appserver.AppServer;
import jalritia.gtms.mobile.AppHost;
import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.control.AbstractInterface;
import m.client.android.library.core.view.MainActivity;
import m.client.library.plugin.viewer.DocViewerActivity;
import m.client.library.plugin.viewer.MuPDFActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class QrViewerPluginTest {

    private MainActivity main;

    @Before
    public void openMainScreen() {
        // FileProvider keeps the roots of the first data folders it saw; every Robolectric test has new ones
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // The handler is initialised against a throwaway Activity first. The MainActivity built
        // afterwards gets a Parameters in its "PARAMS" extra whose TARGET_URL points at index.html
        // under the handler's web folder.
        CommonLibHandler handler = CommonLibHandler.getInstance();
        handler.processAppInit(Robolectric.buildActivity(Activity.class).setup().get(), false);
        Parameters params = new Parameters();
        params.putParam("TARGET_URL", handler.g_strHTMLDirForWeb + "www/html/index.html");
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("PARAMS", params)).setup().get();
    }

    /** the page's call */
    private String call(String method, String params) throws Exception {
        // Casts the object registered as "WNInterface" and calls wnCommonInterface with the method
        // name and a JSON array string. The return value is the synchronous answer the page would
        // see, such as the PROCESSING or FAIL status.
        return ((AbstractInterface) shadowOf(main.getWebView()).getJavascriptInterface("WNInterface")).wnCommonInterface(method, params);
    }

    private String pageGot() throws Exception {
        // The condition never holds and the wait is zero, so the boolean result is ignored. The
        // call is made only so that pending work gets a pass before the WebView's last URL is
        // read.
        AppHost.runUntil(() -> false, 0);
        return AppHost.url(main.getWebView());
    }

    /** the device's back camera and the app's permission to use it */
    private static void camera() {
        // Grants CAMERA to the application and registers camera 0 as back-facing, mounted at 90
        // degrees, so the scan activities find a usable camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** an NV21 preview frame with the QR code of text in its middle (blank when text is null) */
    private static byte[] frame(String text, int width, int height) throws Exception {
        // NV21 holds width*height luma bytes followed by half as many interleaved chroma bytes.
        // For example, 640x480 gives 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        // A luma of 255 makes the whole picture white.
        Arrays.fill(nv21, 0, width * height, (byte) 255);
        // A chroma of 128 is neutral, so the frame carries no colour.
        Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        if (text != null) {
            // The QR matrix is 300x300, so the preview must be at least 300 in each dimension or
            // the index below leaves the array.
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            // Centres the code: with width 640, left is (640 - 300) / 2 = 170.
            int left = (width - 300) / 2;
            int top = (height - 300) / 2;
            for (int y = 0; y < 300; y++) {
                for (int x = 0; x < 300; x++) {
                    if (code.get(x, y)) {
                        // Only the luma plane is written; each dark module becomes black (0).
                        nv21[(top + y) * width + left + x] = 0;
                    }
                }
            }
        }
        return nv21;
    }

    @Test
    public void aPreviewFrameHoldingACodeComesBackToThePageAsItsText() throws Exception {
        camera();
        // The synchronous answer only says the scan is under way; the decoded text reaches the
        // page later through the callback.
        assertEquals("{\"status\":\"PROCESSING\"}", call("wn2PluginQrScan", "[{\"callback\":\"onScan\"}]"));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Without libType the plug-in opens CaptureActivity.
        assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        CaptureActivity scan = Robolectric.buildActivity(CaptureActivity.class, started.intent).setup().get();
        // Frames are sized to the activity's own preview, so their byte layout matches what it
        // decodes.
        int width = scan.getPreviewWidth();
        int height = scan.getPreviewHeight();

        // A blank frame must leave the scanner open; only a decodable frame finishes it.
        scan.onPreviewFrame(frame(null, width, height), null);
        assertFalse(scan.isFinishing());
        scan.onPreviewFrame(frame("hello", width, height), null);
        assertTrue(scan.isFinishing());
        // Hands the scanner's result code and data back to the main screen, as the framework would
        // on return.
        shadowOf(main).receiveResult(started.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        // The callback name is passed unquoted as the first JavaScript argument, followed by a
        // quoted JSON string with status, format and text.
        assertEquals("javascript:WNCBTakeQRCode(onScan,'{\"status\":\"SUCCESS\",\"format\":\"QR_CODE\",\"text\":\"hello\"}');", pageGot());
    }

    @Test
    public void leavingTheScannerGivesCancelAndABadCallFails() throws Exception {
        camera();
        // The libType "zxing" selects QRScannActivity instead of CaptureActivity.
        call("wn2PluginQrScan", "[{\"callback\":\"onScan\",\"libType\":\"zxing\"}]");
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(QRScannActivity.class.getName(), started.intent.getComponent().getClassName());
        QRScannActivity scan = Robolectric.buildActivity(QRScannActivity.class, started.intent).setup().get();
        scan.onBackPressed();
        shadowOf(main).receiveResult(started.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        // Backing out of the scanner gives CANCEL with empty text.
        assertEquals("javascript:WNCBTakeQRCode(onScan,'{\"status\":\"CANCEL\",\"text\":\"\"}');", pageGot());

        // Without a callback the call fails at once with an error, and no scanner is started.
        String answer = call("wn2PluginQrScan", "[{\"libType\":\"zxing\"}]");
        assertTrue(answer, answer.startsWith("{\"status\":\"FAIL\",\"error\":"));
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void aLocalDocumentOpensInTheViewerForItsType() throws Exception {
        File docx = new File(main.getFilesDir(), "report.docx");
        // An empty file is enough, because the plug-in checks that the path exists and picks the
        // viewer by extension.
        new FileOutputStream(docx).close();
        assertEquals("{\"status\":\"SUCCESS\",\"message\":\"SUCCESS\"}",
                call("wn2PluginViewerDocOpen", "[{\"path\":\"" + docx + "\",\"orientation\":\"PORT\",\"animation\":\"NONE\"}]"));
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // A .docx is offered to other apps with the type application/msword.
        assertEquals("application/msword", view.getType());
        // The file is shared as a content: URI, which is why openMainScreen clears the
        // FileProvider cache.
        assertEquals("content", view.getData().getScheme());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // a PDF goes to the app's own PDF screen
        File pdf = new File(main.getFilesDir(), "manual.pdf");
        new FileOutputStream(pdf).close();
        call("wn2PluginViewerDocOpen", "[{\"path\":\"" + pdf + "\",\"orientation\":\"LAND\",\"animation\":\"NONE\"}]");
        Intent pdfScreen = shadowOf(main).getNextStartedActivity();
        assertEquals(MuPDFActivity.class.getName(), pdfScreen.getComponent().getClassName());
        // The PDF screen receives the plain file path in its extra, not a URI.
        assertEquals(pdf.getPath(), pdfScreen.getStringExtra(MuPDFActivity.EXTRA_PDFFILENAME));

        // A missing path gives FAIL with the plug-in's missing-file message, and nothing is
        // started.
        assertEquals("{\"status\":\"FAIL\",\"message\":\"File 없음\"}",
                call("wn2PluginViewerDocOpen", "[{\"path\":\"" + docx + ".gone\",\"orientation\":\"PORT\",\"animation\":\"NONE\"}]"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void theGviewCallShowsTheDocumentInTheWebScreen() throws Exception {
        String url = "http://127.0.0.1:18080/gtms/files/sample.txt";
        assertEquals("{\"status\":\"SUCCESS\",\"message\":\"\"}", call("wn2PluginViewerDocGview", "[\"" + url + "\"]"));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(DocViewerActivity.class.getName(), next.getComponent().getClassName());
        DocViewerActivity viewer = Robolectric.buildActivity(DocViewerActivity.class, next).setup().get();
        // DocViewerActivity's WebView is the first child of its content root.
        WebView web = (WebView) ((android.view.ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        // The document URL is percent-encoded into the url parameter of the embedded Google Docs
        // viewer address.
        assertEquals("https://docs.google.com/gview?embedded=true&url=" + android.net.Uri.encode(url), AppHost.url(web));

        // A string that is not a URL is refused with the plug-in's unsupported-URL message, and no
        // viewer opens.
        assertTrue(call("wn2PluginViewerDocGview", "[\"not a url\"]").contains("지원하지 않는 URL 형식입니다."));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aDownloadedDocumentOpensAndAFailedDownloadIsReported() throws Exception {
        AppServer server = new AppServer(AppServer.loadSettings()).start();
        try {
            // The local flag "TRUE" makes the plug-in download the file first and then open the
            // local copy.
            call("exWnDocViewer", "[\"cb\",{\"url\":\"http://127.0.0.1:18080/gtms/files/sample.html\",\"local\":\"TRUE\"}]");
            // A one-element array lets the lambda store the intent it found, because locals
            // captured by a lambda must be effectively final.
            Intent[] view = new Intent[1];
            assertTrue(AppHost.runUntil(() -> (view[0] = shadowOf(main).getNextStartedActivity()) != null, 10000));
            assertEquals(Intent.ACTION_VIEW, view[0].getAction());
            assertEquals("text/html", view[0].getType());
            // The download is kept as viewFile/viewFile.htm under the external files folder, and
            // its size must equal the served file's.
            File copy = new File(main.getExternalFilesDir(null), "viewFile/viewFile.htm");
            assertEquals(new File("stubs/server/files/sample.html").length(), copy.length());
            call("exWnDocViewer", "[\"cb\",{\"url\":\"http://127.0.0.1:18080/gtms/files/sample.txt\",\"local\":\"TRUE\"}]");
            assertTrue(AppHost.runUntil(() -> (view[0] = shadowOf(main).getNextStartedActivity()) != null, 10000));
            assertEquals("text/plain", view[0].getType());

            // A missing file on the server produces no activity; instead the page's CBExWNViewer
            // callback receives the download-error message.
            call("exWnDocViewer", "[\"cb\",{\"url\":\"http://127.0.0.1:18080/gtms/files/none.txt\",\"local\":\"TRUE\"}]");
            assertTrue(AppHost.runUntil(() -> AppHost.url(main.getWebView()).startsWith("javascript:CBExWNViewer"), 10000));
            assertEquals("javascript:CBExWNViewer('파일 다운로드중 Error가  발생 하였습니다.\\n다시 시도하여 주십시요.');",
                    AppHost.url(main.getWebView()));
        } finally {
            // Runs even when an assertion fails, so the server's port is released.
            server.stop();
        }
    }
}
