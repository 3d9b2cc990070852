/*
 * Keeps the clipboard blank while watching: the constructor builds a listener that answers every
 * clipboard change by writing a one-space plain-text clip. startWatching must be called after
 * construction to register it, and stopWatching removes it. The constructor also fills suPaths
 * with su-related paths placed under the external storage directory.
 */
package app.imaging;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Environment;

public class ClipboardMonitor {
    /**
     * Concatenating with an empty string turns the storage directory into its path string.
     */
    final public static String externalStorageDir = "" + Environment.getExternalStorageDirectory();
    private final String tag = this.getClass().getSimpleName();
    private ClipboardManager clipboardManager = null;
    private Activity activity = null;
    private ClipboardManager.OnPrimaryClipChangedListener clipListener;
    public String[] suPaths;

    public ClipboardMonitor(Activity activity) {

        suPaths = new String[] {
                externalStorageDir + "/system/bin/su",
                externalStorageDir + "/system/xbin/su",
                externalStorageDir + "/system/app/SuperUser.apk",
                externalStorageDir + "/data/data/com.noshufou.android.su"
        };

        // Replaces any new clipboard content with a blank clip.
        clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {

            @Override
            public void onPrimaryClipChanged() {
                ClipData clip = ClipData.newPlainText("", " ");
                // The listener is removed while the blank clip is written, so this write does not
                // set off the listener again in an endless loop.
                stopWatching();
                clipboardManager.setPrimaryClip(clip);
                startWatching();
            }
        };

        this.activity = activity;
        if (clipboardManager == null)
            clipboardManager = (ClipboardManager) activity
                    .getSystemService(Context.CLIPBOARD_SERVICE);

    }

    public void startWatching() {
        // Removing first means calling startWatching twice leaves the listener registered only
        // once.
        stopWatching();

        clipboardManager.addPrimaryClipChangedListener(clipListener);
    }

    public void release() {


    }

    public void stopWatching() {
        clipboardManager.removePrimaryClipChangedListener(clipListener);

    }

}
