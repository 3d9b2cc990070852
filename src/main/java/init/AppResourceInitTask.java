package init;

import android.app.Activity;

import jalritia.gtms.mobile.Startup;

/**
 * Runs what Startup leaves for it once the resources are in place: the framework and push initialisation
 * (which opens the main screen), clearing old notifications, then closes Startup.
 */
public class AppResourceInitTask {

    private final Activity activity;

    public AppResourceInitTask(Activity activity) {
        this.activity = activity;
    }

    public void execute() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Startup startup = (Startup) activity;
                startup.initPushServices();
                startup.cancelNotifications();
                startup.finish();
            }
        });
    }
}
