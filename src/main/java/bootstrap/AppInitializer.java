package bootstrap;

import android.app.Application;

/**
 * Runs when the application attaches its base context. The framework's own setup (context, logger) runs in
 * MorpheusApplication; the app has nothing more to prepare at this point.
 */
public final class AppInitializer {

    private AppInitializer() {
    }

    public static void initialize(Application application) {
    }
}
