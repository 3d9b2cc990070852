/*
 * Receives GCM broadcasts, logs every extra, and when a registration token arrives, registers it
 * with the push server in a background AsyncTask before passing the intent on to GCMIntentService.
 * The token, the stored CUID and CNAME, the app id and the device id go into one PushServiceInfo.
 * PushHandler.sGcmRegType chooses whether only the service is registered or the service plus the
 * user. Each path reports back by broadcasting the package-scoped ACTION_COMPLETED intent, with
 * the result map as JSON.
 */
package m.client.push.library.receiver;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

import java.util.Map;

import org.json.JSONObject;

import m.client.push.library.PushHandler;
import m.client.push.library.common.Logger;
import m.client.push.library.common.PushConstants;
import m.client.push.library.common.PushServiceInfo;
import m.client.push.library.service.GCMIntentService;
import m.client.push.library.service.GCMReceiverService;
import m.client.push.library.service.LogNetworkManager;
import m.client.push.library.utils.PushUtils;

public class GCMBroadCastReceiver extends WakefulBroadcastReceiver {
    String TAG =  GCMBroadCastReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "|=================|");
        Bundle bundle = intent.getExtras();
        // Every extra is logged with its value's class. Only a key equal to registration_id,
        // ignoring case, starts registration. Any other extras fall straight through to the
        // service start below.
        for (String key:bundle.keySet()) {
            Object value = bundle.get(key);
            Log.i(TAG, "|"+String.format("%s : %s (%s)", key, value.toString(), value.getClass().getName())+"|");
            //token received
            if (key.equalsIgnoreCase("registration_id")) {
                // Copied into a final local so the anonymous task can capture it.
                final String regId = bundle.getString(key);

                // The storage reads and registration calls run in doInBackground, off the main
                // thread. onReceive does not wait for them and returns as soon as the intent is
                // forwarded.
                final AsyncTask<Void,Void,String> task = new AsyncTask<Void,Void,String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        try {
                            PushServiceInfo info = new PushServiceInfo();
                            // With no stored CUID or CNAME, the device is registered as GUEST for
                            // both.
                            info.setCuid(PushUtils.getStringFromStorage("CUID", context, "GUEST"));
                            info.setCname(PushUtils.getStringFromStorage("CNAME", context, "GUEST"));
                            info.setAppId(PushUtils.getAppId(context));
                            info.setDeviceId(PushUtils.getDeviceId(context));
                            info.setPnsid("GCM"); //service registration

                            //write push service id
                            info.setPsid(regId);

                            //decide push registration type with push library
                            if (PushHandler.sGcmRegType == PushHandler.REG_SERVICE_ONLY) {
                                // REG_SERVICE_ONLY calls registService; any other type goes
                                // through registServiceAndUser. The BUNDLE extra in each callback
                                // tells listeners which of the two finished.
                                new GCMReceiverService() {
                                    @Override
                                    public void taskCompleted(Map<String, String> result) {
                                        Log.i(TAG, "[GCMInstanceIDListenerService] task Completed! taskNo : " + result.toString());

                                        // The action is the package name plus the ACTION_COMPLETED
                                        // suffix, so the completion broadcast is scoped to this
                                        // app's package.
                                        Intent intent = new Intent(context.getPackageName() + PushConstants.ACTION_COMPLETED);
                                        intent.putExtra("API_TYPE", "GCM");
                                        intent.putExtra("BUNDLE", ".REG_PUSHSERVICE");
                                        intent.putExtra("RESULT", new JSONObject(result).toString());
                                        PushUtils.sendBroadcast(context, intent);
                                    }
                                }.registService(context, info);
                            } else {
                                new GCMReceiverService() {
                                    @Override
                                    public void taskCompleted(Map<String, String> result) {
                                        Log.i(TAG, "[GCMInstanceIDListenerService] task Completed! taskNo : " + result.toString());

                                        Intent intent = new Intent(context.getPackageName() + PushConstants.ACTION_COMPLETED);
                                        intent.putExtra("API_TYPE", "GCM");
                                        intent.putExtra("BUNDLE", ".REG_SERVICE_AND_USER");
                                        intent.putExtra("RESULT", new JSONObject(result).toString());
                                        PushUtils.sendBroadcast(context, intent);
                                    }
                                }.registServiceAndUser(context, info);
                            }

                        } catch(Exception e) {
                            e.printStackTrace();
                            // A failure is printed and, when log sending is on, its trace is
                            // reported. The task returns null because no onPostExecute reads the
                            // result.
                            if (PushUtils.mIsSendLog) {
                                LogNetworkManager.getInstance(context).sendErrorLog(Logger.getTraceLog(e));
                            }
                        }

                        return null;
                    }
                };

                // The three nulls fill the Void varargs, since the task takes no input.
                task.execute(null,null,null);
            }
        }
        Log.i(TAG, "|=================|");

        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, intent.setComponent(new ComponentName(context.getPackageName(), GCMIntentService.class.getName())));
        // Reports RESULT_OK back as the broadcast's result code.
        setResultCode(Activity.RESULT_OK);
    }
}
