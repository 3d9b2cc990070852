package jalritia.gtms.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import appserver.AppServer;
import m.client.push.library.service.UPNSJobService;
import pushserver.PushServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, as README says: mvn -q test -Dtest=AppLauncher [-Dsigner=<certificate DER file>].
 * It starts the stand-ins (app server, push server, the MQTT broker), gives the app package its signing certificate,
 * launches the manifest's launcher activity (Startup) and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        AppServer server = new AppServer(AppServer.loadSettings()).start();
        PushServer push = new PushServer(PushServer.loadSettings()).start();
        try (Mosquitto broker = Mosquitto.start()) {
            String signer = System.getProperty("signer", "stubs/server/test-signer.der");
            AppHost.sign(signer);
            say("signed with " + signer + "; starting Startup");

            Startup startup = Robolectric.buildActivity(Startup.class).setup().get();
            AppHost.runUntil(() -> AppHost.dialog() != null || shadowOf(startup).peekNextStartedActivity() != null, 15000);

            AlertDialog dialog = AppHost.dialog();
            if (dialog != null) {
                say("dialog: " + AppHost.message(dialog));
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                AppHost.runUntil(startup::isFinishing, 2000);
            }
            Activity screen = AppHost.follow(startup, Activity.class);
            if (screen != null) {
                say("screen: " + screen.getClass().getName());
            }
            if (screen instanceof BaseActivity) {
                say("page: " + AppHost.url(((BaseActivity) screen).getWebView()));
                AppHost.runUntil(() -> !push.registrations().isEmpty(), 5000);
                say("push: " + push.registrations().size() + " device registration(s) at the push stand-in");
            }
            say("Startup finished: " + startup.isFinishing());
        } finally {
            UPNSJobService.stop();
            push.stop();
            server.stop();
        }
    }

    private static void say(String line) {
        System.out.println("[app] " + line);
    }
}
