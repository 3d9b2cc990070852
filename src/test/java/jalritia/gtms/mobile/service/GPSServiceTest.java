/*
 * Drives GPSService end to end from the app's main screen, calling the page bridge's
 * wnCommonInterface with the same methods a page would use. Setup starts an AppServer and the app,
 * grants the location permissions and turns on the GPS provider. startedService takes the service
 * intent the app queued and creates and starts the service the way the system would. fix feeds
 * simulated locations through the shadow LocationManager, and postedBody waits for the server to
 * record GpsPosReg posts. The alarm, boot and device-idle tests read the shadow AlarmManager and
 * fire pending intents by hand to see what restarts the service.
 */
package jalritia.gtms.mobile.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.Calendar;

import appserver.AppServer;
import jalritia.gtms.mobile.AppHost;
import jalritia.gtms.mobile.BaseActivity;
import jalritia.gtms.mobile.Startup;
import m.client.android.library.core.control.AbstractInterface;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class GPSServiceTest {

    /**
     * Robolectric's application for this test; permissions, started-service intents and system
     * services are all read through its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private AppServer server;
    private AbstractInterface bridge;

    /** The running main screen (Startup against the stand-in server), with GPS on and location allowed. */
    @Before
    public void mainScreen() throws Exception {
        // Kept in a field so stopServer can stop it after each test; the null check there covers a
        // setup that failed before this assignment.
        server = new AppServer(AppServer.loadSettings()).start();
        BaseActivity main = AppHost.startApp();
        // The JavaScript interface registered as WNInterface on the main WebView; call sends every
        // bridge method through its wnCommonInterface.
        bridge = (AbstractInterface) shadowOf(main.getWebView()).getJavascriptInterface("WNInterface");
        // Permissions and the enabled GPS provider are set after startup, so the service started
        // later in each test finds location allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locations()).setLocationEnabled(true);
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private LocationManager locations() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * params is a JSON array string of positional arguments, as a page would pass them.
     */
    private void call(String method, String params) throws Exception {
        bridge.wnCommonInterface(method, params);
    }

    /** What a page does before starting the tracking: the settings and gpsService. */
    private void gpsService(String transport, String gpsUse) throws Exception {
        // The order follows the page: both settings are stored first, setGpsUse comes after the
        // IsGpsUse write as it does in the switch-off test, and driver_oid is set before
        // gpsService so the posted body can carry D-7.
        call("wnSetUserConfigInfomation", "[\"IS_TRANSPORT\",\"" + transport + "\"]");
        call("wnSetUserConfigInfomation", "[\"IsGpsUse\",\"" + gpsUse + "\"]");
        call("setGpsUse", "[]");
        call("wnSetVariable", "[\"driver_oid\",\"D-7\"]");
        call("gpsService", "[]");
    }

    /** Creates and starts the service the app asked for, as the system would (null when none was asked for). */
    private ServiceController<GPSService> startedService() {
        // Idling the main looper runs any posted work that queues the start; getNextStartedService
        // removes the intent it returns, so a second call gives the next one or null.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(app).getNextStartedService();
        if (next == null) {
            return null;
        }
        assertEquals(GPSService.class.getName(), next.getComponent().getClassName());
        // The service is built with the app's own intent so its extras reach onStartCommand;
        // startCommand(0, 1) passes flags 0 and start id 1.
        return Robolectric.buildService(GPSService.class, next).create().startCommand(0, 1);
    }

    /**
     * Counts the fixes so each one gets a later elapsed-realtime stamp.
     */
    private long fixes;

    /** A GPS fix with the given time; each comes a minute after the last one, as the service asked for. */
    private void fix(double lat, long time, float accuracy) {
        fixes++;
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(127.0);
        location.setTime(time);
        location.setAccuracy(accuracy);
        // Each fix lands 61 s further on in elapsed realtime; the third fix, for example, is
        // stamped now plus 3 × 61,000,000,000 = 183,000,000,000 ns.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + fixes * 61_000_000_000L);
        shadowOf(locations()).simulateLocation(location);
        // Runs the location listener's callback before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject postedBody(int count) throws Exception {
        // The post can arrive after the fix returns, so this polls for up to 10,000 ms; each
        // recorded post is a path and a JSON request, and the body object is returned.
        assertTrue(AppHost.runUntil(() -> server.gpsPosts.size() >= count, 10000));
        String[] post = server.gpsPosts.get(count - 1);
        assertEquals("/gtms/api/common/GpsPosReg", post[0]);
        return new JSONObject(post[1]).getJSONObject("body");
    }

    @Test
    public void gpsServiceFromTheMainScreenPostsEachBetterFixToTheServer() throws Exception {
        gpsService("true", "true");
        GPSService service = startedService().get();
        // Foreground notification id 1 shows that the service went into the foreground when it
        // started.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());

        long t = System.currentTimeMillis();
        fix(37.5, t, 10f);
        JSONObject body = postedBody(1);
        assertEquals("D-7", body.getString("driver_oid"));
        assertEquals(37.5, body.getDouble("pos_lat"), 1e-9);

        // an older, no more accurate fix is not better: only the next newer one is posted
        fix(37.6, t - 120_000, 10f);
        // With t as the first fix's time, the fix at t − 120,000 ms is older and just as accurate,
        // so it is dropped. The fix at t + 120,000 ms becomes the second post, and a count of
        // exactly 2 shows the older fix was never sent.
        fix(37.7, t + 120_000, 10f);
        assertEquals(37.7, postedBody(2).getDouble("pos_lat"), 1e-9);
        assertEquals(2, server.gpsPosts.size());
    }

    @Test
    public void gpsUseFalseOrNoTransportStopsTheServiceAndPostsNothing() throws Exception {
        // Transport on but IsGpsUse false: the service stops itself while starting.
        gpsService("true", "false");
        ServiceController<GPSService> gpsOff = startedService();
        assertTrue(shadowOf(gpsOff.get()).isStoppedBySelf());
        // stopped for GPS use off, it does not schedule its restart
        gpsOff.destroy();
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
        // Transport off with GPS use on also ends in a self stop, so either flag alone stops it.
        gpsService("false", "true");
        assertTrue(shadowOf(startedService().get()).isStoppedBySelf());

        // switched off while running: a fix is dropped until it is switched on again
        gpsService("true", "true");
        // With both flags back on the service keeps running, which the dropped-fix check below
        // needs.
        assertFalse(shadowOf(startedService().get()).isStoppedBySelf());
        call("wnSetUserConfigInfomation", "[\"IsGpsUse\",\"false\"]");
        call("setGpsUse", "[]");
        long t = System.currentTimeMillis();
        // This fix at t arrives while IsGpsUse is false; the one at t + 120,000 ms is the only
        // post, so the dropped fix was not held back and sent later.
        fix(37.1, t, 10f);
        call("wnSetUserConfigInfomation", "[\"IsGpsUse\",\"true\"]");
        call("setGpsUse", "[]");
        fix(37.2, t + 120_000, 10f);
        assertEquals(37.2, postedBody(1).getDouble("pos_lat"), 1e-9);
        assertEquals(1, server.gpsPosts.size());
    }

    @Test
    public void triggerServiceAndADestroyedServiceScheduleTheAlarmThatRestartsIt() throws Exception {
        gpsService("true", "true");
        ServiceController<GPSService> running = startedService();
        // Six positional strings; the last three, 23, 30 and 15, are the hour, minute and second
        // the alarm is set for today.
        call("triggerService", "[\"\",\"\",\"\",\"23\",\"30\",\"15\"]");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.isAllowWhileIdle());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        Calendar now = Calendar.getInstance();
        assertEquals(now.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        // 23:30:15 is 23 × 3600 + 30 × 60 + 15 = 84,615 seconds into the day, compared with the
        // alarm's local time of day.
        assertEquals(23 * 3600 + 30 * 60 + 15,
                at.get(Calendar.HOUR_OF_DAY) * 3600 + at.get(Calendar.MINUTE) * 60 + at.get(Calendar.SECOND));

        // send() fires the alarm's PendingIntent directly instead of waiting for the trigger time.
        alarm.operation.send();
        // the alarm's broadcast reaches RestartServiceReceiver, which starts the service
        assertNotNull(startedService());

        // destroyed while tracking is on: it schedules its own restart a second later
        running.destroy();
        // getNextScheduledAlarm removed the earlier alarm when it returned it, so this is the
        // alarm scheduled by destroy.
        alarm = alarms.getNextScheduledAlarm();
        // An elapsed-realtime alarm, unlike the wall-clock RTC_WAKEUP one set by triggerService.
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        alarm.operation.send();
        assertNotNull(startedService());
        // the restarted service cancelled the alarm
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void theBootBroadcastRestartsTheServiceOnlyWithTheBootFlagTrue() throws Exception {
        // The flags run in the order null (never stored), false, true. Each round reads and
        // removes its started intent before the next round, so a start from one round cannot be
        // counted in another.
        for (String flag : new String[] {null, "false", "true"}) {
            if (flag != null) {
                // The setting key is the boot-completed action string itself, and setDeviceBoot is
                // called after the write.
                call("wnSetUserConfigInfomation", "[\"" + Intent.ACTION_BOOT_COMPLETED + "\",\"" + flag + "\"]");
                call("setDeviceBoot", "[]");
            }
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if ("true".equals(flag)) {
                assertEquals(GPSService.class.getName(), started.getComponent().getClassName());
            } else {
                // The flag is the assertion message, so a failure names the round that started the
                // service.
                assertNull(flag, started);
            }
        }
    }

    @Test
    public void whileTheDeviceDozesTheWatchdogPollsAndRestartsTheServiceAfterwards() throws Exception {
        gpsService("true", "true");
        startedService();
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // The shadow PowerManager reports idle mode, and the broadcast tells the app that the mode
        // changed.
        shadowOf(power).setIsDeviceIdleMode(true);
        app.sendBroadcast(new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm poll =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The poll is set as an alarm clock with AlarmClockInfo, and no service start is queued
        // while the device is idle.
        assertNotNull(poll.getAlarmClockInfo());
        assertNull(shadowOf(app).getNextStartedService());

        // Once idle mode is off, firing the poll starts the service again.
        shadowOf(power).setIsDeviceIdleMode(false);
        poll.operation.send();
        assertNotNull(startedService());
    }
}
