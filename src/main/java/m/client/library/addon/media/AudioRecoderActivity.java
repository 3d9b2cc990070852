/*
 * Shows a recording screen whose menu container holds two children, switched so that the first is
 * visible while idle and the second while recording. onCreate gives the path, FileName and
 * overwrite parameters to an AudioRecorder. Start records and keeps the returned file path. Stop
 * passes that path to a MediaScanner, which after the scan returns it as the TakeVoice_PATH extra
 * with RESULT_OK and finishes the activity. Back or cancel during a recording stops it, deletes
 * the file and its parent folders, and sets RESULT_CANCELED. The other framework callbacks are
 * left empty.
 */
package m.client.library.addon.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import java.io.File;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.utils.AudioRecorder;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;

/**
 * The type Audio recoder activity.
 */
public class AudioRecoderActivity extends AbstractActivity {
    /**
     * Resource ids are looked up by name in initID and stay 0 until then.
     */
    private int LAYOUT_RECORDER = 0;
    private int ID_MENU = 0;
    private int ID_START = 0;
    private int ID_STOP = 0;
    private int ID_CANCEL = 0;
    /**
     * Path returned by the recorder's start; it is cleared once stop has passed it to the scanner.
     */
    private String mFilePath;
    private AudioRecorder mRecorder;
    private String mName = null;
    private String mfileName = null;
    private String mOverwrite = "Y";
    private ViewGroup mMenu = null;

    /**
     * Resolves layout and view ids by name within the app package; getIdentifier returns 0 for a
     * name it can't find.
     */
    private void initID(Context context) {
        Resources rs = context.getResources();
        LAYOUT_RECORDER = rs.getIdentifier("addon_media_audiorecorder", "layout", context.getPackageName());
        ID_MENU = rs.getIdentifier("menu", "id", context.getPackageName());
        ID_START = rs.getIdentifier("start", "id", context.getPackageName());
        ID_STOP = rs.getIdentifier("stop", "id", context.getPackageName());
        ID_CANCEL = rs.getIdentifier("cancel", "id", context.getPackageName());
    }

    @Override
    public void handlingError(String type, String errorCode, String errorMessage, String error, NetReqOptions netReqOpt) {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (mRecorder.isRecording()) {
            mRecorder.stop();
            File file = new File(mFilePath);
            // The root is g_strRecForNative with its last character removed, so a value such as
            // /rec/ becomes /rec, which can equal a File path.
            String rootPath = CommonLibHandler.getInstance().g_strRecForNative.substring(0, CommonLibHandler.getInstance().g_strRecForNative.length() - 1);
            // delete the recording and its created parent folders up to the recording root
            while (!rootPath.equals(file.getPath())) {
                // File.delete removes a folder only when it is empty, so a parent that still holds
                // other recordings survives.
                file.delete();
                file = file.getParentFile();
            }
        }
        setResult(Activity.RESULT_CANCELED);
    }

    @Override
    public void requestData(String type, String uri, DataHandler handler, NetReqOptions netReqOpt) {

    }

    @Override
    public void responseData(int resCode, String type, String body, String uri, NetReqOptions netReqOpt) {

    }

    @Override
    public void onRestoreActivity(Parameters params) {

    }

    @Override
    public void onFinishedCaptureView() {

    }

    @Override
    public void onApplicationWillTerminate() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initID(this);
        // Must be called before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LAYOUT_RECORDER);
        mMenu = (ViewGroup) findViewById(ID_MENU);
        // Idle state on entry: the first child is shown and the second is hidden.
        mMenu.getChildAt(0).setVisibility(View.VISIBLE);
        mMenu.getChildAt(1).setVisibility(View.GONE);

        mName = (String) mParams.getParam("path");
        mfileName = (String) mParams.getParam("FileName");
        // Replaces the Y default with whatever the caller passed.
        mOverwrite = (String) mParams.getParam("overwrite");

        mRecorder = new AudioRecorder(this, mName, mfileName, mOverwrite);

        findViewById(ID_START).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // The menu switches only if start returns without throwing; a failure is only
                    // logged and the idle menu stays.
                    mFilePath = mRecorder.start();
                    mMenu.getChildAt(0).setVisibility(View.GONE);
                    mMenu.getChildAt(1).setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    PLog.printTrace(e);
                }
            }
        });
        findViewById(ID_STOP).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                actionStop();
            }
        });
        findViewById(ID_CANCEL).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel reuses the back path, so an active recording is stopped and discarded.
                onBackPressed();
            }
        });
    }

    private void actionStop() {
        mRecorder.stop();
        // The scanner finishes the activity once the scan completes; the menu reset below covers
        // the time until then.
        new MediaScanner(this, mFilePath);
        mFilePath = null;
        mMenu.getChildAt(0).setVisibility(View.VISIBLE);
        mMenu.getChildAt(1).setVisibility(View.GONE);
    }

    /**
     * The type Media scanner.
     */
    class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
        /**
         * Stays connected from construction until onScanCompleted.
         */
        private MediaScannerConnection mMediaScannerConnection;
        private String mPath;
        private Context mContext;

        /**
         * Instantiates a new Media scanner.
         *
         * @param pContext the p context
         * @param pPath    the p path
         */
        public MediaScanner(Context pContext, String pPath) {
            mPath = pPath;
            mContext = pContext;
            mMediaScannerConnection = new MediaScannerConnection(pContext, this);
            mMediaScannerConnection.connect();
        }

        public void onMediaScannerConnected() {
            // A null MIME type lets the scanner infer the type from the file extension.
            mMediaScannerConnection.scanFile(mPath, null);
        }

        public void onScanCompleted(String path, Uri uri) {
            mMediaScannerConnection.disconnect();
            // Collapses doubled slashes in the scanned path before it is returned to the caller.
            path = path.replace("//", "/");
            ((Activity) mContext).runOnUiThread(new Runnable() {
                public void run() {
                    // Posted to the UI thread because scan callbacks don't arrive on it.
                    Toast.makeText(mContext, CommonLibUtil.getResourceString(mContext, "mp_addon_audiorecoder_save_complete"), Toast.LENGTH_SHORT).show();
                }
            });

            Intent intent = new Intent();
            // The calling screen reads the saved file path from this extra.
            intent.putExtra("TakeVoice_PATH", path);
            ((Activity) mContext).setResult(Activity.RESULT_OK, intent);

            ((Activity) mContext).finish();
        }

    }
}
