package jalritia.gtms.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The host's part in runs and tests: what a device does for the app (its signing certificate, running the
 * main looper, starting the screens the app asks for).
 */
public final class AppHost {

    private AppHost() {
    }

    /** Gives the app package the signing certificate in the DER file, as the device would. */
    public static void sign(String derFile) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] {new Signature(Files.readAllBytes(Paths.get(derFile)))};
    }

    /**
     * Starts the app as the launcher does, signed with the certificate the app-server stand-in lists (the stand-in
     * must run), and returns its main screen.
     */
    public static BaseActivity startApp() throws Exception {
        sign("stubs/server/test-signer.der");
        Startup startup = Robolectric.buildActivity(Startup.class).setup().get();
        if (!runUntil(() -> shadowOf(startup).peekNextStartedActivity() != null, 15000)) {
            throw new AssertionError("the main screen did not open");
        }
        return follow(startup, BaseActivity.class);
    }

    /** Runs the main looper until the condition holds (true) or the time is up (false). */
    public static boolean runUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** The dialog on screen, or null. */
    public static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /**
     * Starts the screen that the activity asked for (the class its intent names), as the system would; null when it
     * asked for none. The screen must be of the given type.
     */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        Class<? extends Activity> named;
        try {
            named = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError("no such screen " + next.getComponent(), e);
        }
        return type.cast(Robolectric.buildActivity(named, next).setup().get());
    }

    public static String url(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }
}
