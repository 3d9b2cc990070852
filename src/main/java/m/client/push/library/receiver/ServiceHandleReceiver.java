/*
 * Drives the UPNS polling service from system and app broadcasts: boot or package replacement,
 * screen and unlock events, and package-scoped start, stop and restart actions. A stored UPNS_STOP
 * flag gates most of these; the start paths clear it and the stop paths set it. Starting schedules
 * a recurring UPNSJobService job through a static FirebaseJobDispatcher, with its trigger window
 * taken from the configured restart interval. Stopping cancels all jobs and drops the dispatcher.
 * When the config is missing or its push type is empty or GCM, a stop request is handled before
 * the polling branches are reached.
 */
package m.client.push.library.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

import m.client.push.library.PushHandler;
import m.client.push.library.common.Logger;
import m.client.push.library.common.PushConfigInfo;
import m.client.push.library.common.PushConstants;
import m.client.push.library.common.PushLog;
import m.client.push.library.service.UPNSJobService;
import m.client.push.library.utils.PushUtils;

import org.eclipse.paho.client.mqttv3.MqttException;

public class ServiceHandleReceiver extends BroadcastReceiver {

    /**
     * Shared by both schedule calls. With setReplaceCurrent(true), a new schedule under this tag
     * replaces the existing job instead of adding a second one.
     */
    static final String JOB_TAG = "UPNS";
    static long oldTime;
    /**
     * Static, so it outlives each receiver instance within the process. It is null after a stop,
     * which makes RESTART_PUSHSERVICE do nothing until a start or a boot creates it again.
     */
    private static FirebaseJobDispatcher jobDispatcher;

    @Override
    public void onReceive(Context context, Intent intent) {
        final PushConfigInfo info = PushHandler.getInstance().getPushConfigInfo(context);

        // Read once on arrival. Later storage writes in this call do not change this local, so
        // every branch below acts on the flag as it was when the broadcast came in.
        boolean upnsStop = PushUtils.getBoolFromStorage("UPNS_STOP", context, false);

        String local = intent.getStringExtra("LOCAL_BROADCAST");
        Logger.v(local);
        // Only logs the action; any exception raised here is swallowed.
        try {
            String action = intent.getAction();
            Logger.i(action);
        } catch (Exception e) {}

        //for gcm
        if (info != null && !(TextUtils.isEmpty(info.getPushType())) && !(info.getPushType().equals("GCM"))) {
            //not gcm-info, gcm-service not required
        } else {
            //without gcm token and registration
            try {
                // Reached when info is null or its push type is empty or GCM. If info is null, the
                // next call throws and the catch skips the flag write; otherwise UPNS_STOP is set
                // to true.
                Logger.i((info==null)?"info null":"info : not null");
                Logger.i(info.getPushType());
                PushUtils.setBoolToStorage("UPNS_STOP", true, context);
            } catch (Exception ne) {
            }

            // In this case a stop request is handled here and returns. The later STOP_PUSHSERVICE
            // branch therefore runs only when a non-empty push type other than GCM is set.
            if (intent.getAction().equals(context.getPackageName() + PushConstants.STOP_PUSHSERVICE)) { // stop logic
                Logger.i("[ServiceHandleReceiver] Stop Intent received!");
                try {
                    UPNSJobService.stop();
                } catch (MqttException e) {
                    e.printStackTrace();
                }
                // If no dispatcher is held, a fresh one is built just to call cancelAll, so jobs
                // scheduled earlier are still cancelled.
                if (jobDispatcher == null) {
                    Logger.e("stop");
                    jobDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
                }
                jobDispatcher.cancelAll();
                jobDispatcher = null;
                PushUtils.setBoolToStorage("UPNS_STOP", true, context);
                return;
            }
        }

        //for polling(upns)
        int interval = PushConstants.KEEP_ALIVE_INTERVAL;
        // A null config or a non-numeric interval leaves the KEEP_ALIVE_INTERVAL default in place.
        try {
            interval = Integer.parseInt(info.getUpnsRestartInterval());
        } catch (Exception e1) {
            //read exception
        }
        // set the plus 1 minute
        int maxInterval = interval + 60;

        // Boot and package replacement restart polling unless a stop was recorded. The job runs
        // within executionWindow(interval, interval + 60) seconds, so an interval of 300 gives a
        // window of 300 to 360.
        if ( intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) || intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            PushLog.i("ServiceHandleReceiver", "[ServiceHandleReceiver] BOOT_COMPLETED Intent received!");
            // Check wether already there is a thread runnnig, else run new MQTT
            if (upnsStop) { //already service stop mode => polling service not running.
                return;
            } else {
                UPNSJobService.getInstance().actionStart(context, intent);
                // Cancelling before scheduling leaves a single UPNS job. A dispatcher is created
                // on first use in the process.
                if (jobDispatcher != null) {
                    jobDispatcher.cancelAll();
                } else {
                    jobDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
                }

                // Only the boot path attaches ACTION .START_PUSHSERVICE as job extras; the
                // START_PUSHSERVICE path schedules the job without extras.
                Bundle data = new Bundle();
                data.putString("ACTION", ".START_PUSHSERVICE");
                // schedule the UPNS job
                Job myJob = jobDispatcher.newJobBuilder()
                        .setTag(JOB_TAG)
                        .setRecurring(true)
                        .setService(UPNSJobService.class)
                        .setLifetime(2)
                        .setTrigger(Trigger.executionWindow(interval, maxInterval))
                        .setReplaceCurrent(true)
                        .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                        .setConstraints(2, 4)
                        .setExtras(data)
                        .build();
                jobDispatcher.schedule(myJob);
                // Cleared so that later screen and restart broadcasts, which read the flag fresh,
                // go on to reconnect.
                PushUtils.setBoolToStorage("UPNS_STOP", false, context);
                Logger.i("restart interval : " + interval);
                Logger.i("max restart interval : " + maxInterval);
            }
        } else if (((intent.getAction().equals(Intent.ACTION_USER_PRESENT) || intent.getAction().equals(Intent.ACTION_SCREEN_OFF)|| intent.getAction().equals(Intent.ACTION_SCREEN_ON)))) {


            // Screen and unlock events only reconnect the running service and schedule nothing.
            if (upnsStop) {
                Logger.e("service stop");
                return;
            } else {
                UPNSJobService.getInstance().actionReconnect(context);

            }
        } else if (intent.getAction().equals(context.getPackageName() + PushConstants.START_PUSHSERVICE)) {
            //initial start
            UPNSJobService.getInstance().actionReconnect(context);
            // START_PUSHSERVICE reconnects and reschedules without checking UPNS_STOP, then clears
            // it. It is therefore the one package action that leaves a stopped state.
            if (jobDispatcher != null) {
                jobDispatcher.cancelAll();
            }  else {
                jobDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
            }
            // schedule the UPNS job
            Job myJob = jobDispatcher.newJobBuilder()
                    .setTag(JOB_TAG)
                    .setRecurring(true)
                    .setLifetime(2)
                    .setService(UPNSJobService.class)
                    .setTrigger(Trigger.executionWindow(interval, maxInterval))
                    .setReplaceCurrent(true)
                    .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                    .setConstraints(2, 4).build();
            jobDispatcher.schedule(myJob);
            Logger.i("restart interval : " + interval);
            Logger.i("max restart interval : " + maxInterval);
            PushUtils.setBoolToStorage("UPNS_STOP", false, context);
        } else if (intent.getAction().equals(context.getPackageName() + PushConstants.STOP_PUSHSERVICE)) {
            // Takes the same steps as the stop handled above: stop the service, cancel every job,
            // drop the dispatcher and set the flag.
            Logger.i("[ServiceHandleReceiver] Stop Intent received!");
            try {

                UPNSJobService.stop();
                Logger.i("UPNSJobSerive stop");
            } catch (MqttException e) {
                e.printStackTrace();
            }
            if (jobDispatcher == null) {
                Logger.e("stop");
                jobDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));

            }
            jobDispatcher.cancelAll();
            jobDispatcher = null;
            Logger.i(".STOP_PUSHSERVICE");
            PushUtils.setBoolToStorage("UPNS_STOP", true, context);
            Logger.i("UPNSJobSerive stop");
        } else if (intent.getAction().equals(context.getPackageName() + ".RESTART_PUSHSERVICE")) {
            // Acted on only while a dispatcher is held in this process and polling is not stopped.
            Logger.i("[ServiceHandleReceiver] Reconnect Intent received!");
            if ( jobDispatcher == null) {
                return;
            }
            if (upnsStop) {
                Logger.v("upns_stop");
                return;
            }
            // The ACTION extra selects the work. RESTART reconnects and REALLOCATE reallocates;
            // KEEPALIVE, an empty value or any other value does nothing.
            Bundle data = intent.getExtras();
            String action = data.getString("ACTION");
            if (!TextUtils.isEmpty(action)) {
                PushLog.i("ServiceHandleReceiver", "[extra] " + action);
                if (action.equals(".RESTART_PUSHSERVICE")) { //polling을 이용한 reconnect
                    UPNSJobService.getInstance().actionReconnect(context);
                } else if (action.equals(".KEEPALIVE_PUSHSERVICE")) {//request keepalive
                    //nothing to do
                } else if (action.equals(".REALLOCATE_PUSHSERVICE")) {//request re-allocate
                    UPNSJobService.getInstance().actionReallocate(context);
                }
            }
        }
    }
}
