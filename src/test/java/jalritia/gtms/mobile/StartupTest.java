/*
 * Checks how Startup decides whether the app may run. Each test arranges the signing certificate,
 * the answer on the app server's port or the files directory, then launches Startup. It expects
 * either the main screen on its first page or a refusal dialog. launch polls up to 15 seconds for
 * a dialog or a started screen. assertRefused then checks the dialog's text, presses its button
 * and confirms that Startup finishes without starting anything.
 */
package jalritia.gtms.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import appserver.AppServer;
import m.client.android.library.core.lws.webserver.WebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /**
     * The signing certificate this suite treats as listed; AppHost.sign makes the app appear
     * signed with it before launch.
     */
    private static final String SIGNER = "stubs/server/test-signer.der";

    /** Launches Startup and runs the looper until it shows a dialog or opens a screen. */
    private static Startup launch() throws Exception {
        Startup startup = Robolectric.buildActivity(Startup.class).setup().get();
        // runUntil's result is ignored here; if neither outcome appears, the caller's own
        // assertions fail instead.
        AppHost.runUntil(() -> AppHost.dialog() != null
                || org.robolectric.Shadows.shadowOf(startup).peekNextStartedActivity() != null, 15000);
        return startup;
    }

    private static void assertRefused(Startup startup, String message) throws Exception {
        AlertDialog dialog = AppHost.dialog();
        assertNotNull("no dialog", dialog);
        assertEquals(message, AppHost.message(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.runUntil(startup::isFinishing, 2000));
        // No started activity means the refusal leaves no way into the app.
        assertNull(org.robolectric.Shadows.shadowOf(startup).getNextStartedActivity());
    }

    @Test
    public void aListedCertificateReachesTheMainScreenWithItsFirstPage() throws Exception {
        AppServer server = new AppServer(AppServer.loadSettings()).start();
        try {
            AppHost.sign(SIGNER);
            Startup startup = launch();
            BaseActivity main = AppHost.follow(startup, BaseActivity.class);
            assertNotNull(main);
            assertTrue(startup.isFinishing());
            String url = AppHost.url(main.getWebView());
            assertTrue(url, url.startsWith(WebServer.getLocalServerDomain() + "/"));
            assertTrue(url, url.endsWith("/files/res/www/html/index.html"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void anUnlistedCertificateIsRefused() throws Exception {
        AppServer server = new AppServer(AppServer.loadSettings()).start();
        try {
            AppHost.sign("stubs/server/unlisted-signer.der");
            assertRefused(launch(), "변조된 앱에서는 사용하실 수 없습니다.");
        } finally {
            server.stop();
        }
    }

    @Test
    public void aServerErrorOrAMissingHashListIsRefused() throws Exception {
        AppHost.sign(SIGNER);
        // nothing listens: the call fails
        assertRefused(launch(), "앱 위변조를 확인에 실패하여 사용하실 수 없습니다.");

        // Two bad answers on port 18080: an HTTP 500, and a 200 whose body has no hash list. Each
        // must be refused with the same message as the failed connection.
        for (String[] answer : new String[][] {{"500", "{}"}, {"200", "{\"body\":{}}"}}) {
            // Binds the loopback port the app server would use, which is why no AppServer is
            // started in this test.
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18080), 0);
            server.createContext("/", exchange -> {
                byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
                // The declared length is the UTF-8 byte count of the body, so the whole body is
                // sent before the exchange closes.
                exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            try {
                assertRefused(launch(), "앱 위변조를 확인에 실패하여 사용하실 수 없습니다.");
            } finally {
                // stop(0) frees the port at once, so the next pass of the loop can bind it again.
                server.stop(0);
            }
        }
    }

    @Test
    public void aWebRootThatCouldNotBeCopiedAsksForARestart() throws Exception {
        AppServer server = new AppServer(AppServer.loadSettings()).start();
        try {
            AppHost.sign(SIGNER);
            // a file where the image folder should be: the copy of vehicle.jpg fails
            File timage = new File(RuntimeEnvironment.getApplication().getFilesDir(), "res/www/timage");
            // The parent res/www is created first, since createNewFile needs it in order to place
            // the blocking file.
            timage.getParentFile().mkdirs();
            timage.createNewFile();
            assertRefused(launch(), "앱 실행에 필요한 데이터를 생성하였습니다.\n확인을 누르시면 앱을 종료합니다.\n앱 종료후 다시 시작해주세요.");
        } finally {
            server.stop();
        }
    }
}
