/*
 * Reacts to device idle-mode change broadcasts on API 23 and later. While the device is idle, it
 * schedules an alarm clock that re-delivers the same action to this receiver. Once idle mode has
 * ended, it starts GPSService as a foreground service.
 */
package jalritia.gtms.mobile.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import app.imaging.Logger2;

import jalritia.gtms.mobile.service.GPSService;

public class DozeModeReceiver extends BroadcastReceiver {
	private final String logTag = getClass().getSimpleName();
	
	public DozeModeReceiver() {
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Logger2.debug(logTag, "도즈 감지 : intent.getAction() : " + intent.getAction());
		// Only idle-mode change broadcasts are handled; other actions pass through with no effect.
		if(intent.getAction().equals(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)){
			Logger2.debug(logTag, "doze!!!");
			PowerManager mPowerManager=(PowerManager)context.getSystemService(Context.POWER_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Logger2.debug(logTag, "doze mode : " + mPowerManager.isDeviceIdleMode());
				// While idle, the receiver re-arms itself instead of starting the service, so each
				// alarm re-checks the state until idle mode ends.
				if(mPowerManager.isDeviceIdleMode()){
					Logger2.debug(logTag, "doze 해제 알람 설정");
					long triggerTime = SystemClock.elapsedRealtime();
					Intent newIntent = new Intent(context, DozeModeReceiver.class);
					newIntent.setAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
					
					// Request code 0 with the same explicit intent gives the same PendingIntent
					// each time, so a new alarm replaces the earlier one rather than adding
					// another.
					PendingIntent sender = PendingIntent.getBroadcast(context, 0, newIntent, PendingIntent.FLAG_IMMUTABLE);
					AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
					
					// 1초 뒤에 이 리시버를 다시 호출
					long startDelayTime = System.currentTimeMillis() + 1000L;
					
					AlarmManager.AlarmClockInfo alarm = new AlarmManager.AlarmClockInfo( startDelayTime, sender );
					// An alarm clock is used because it can fire during doze; the same
					// PendingIntent serves as both the shown alarm and the operation.
					alarmManager.setAlarmClock(alarm, sender);
				}else{
					Logger2.debug(logTag, "doze 상태가 아님.");
					// A foreground start lets the service be launched from a broadcast on newer
					// Android versions.
					ContextCompat.startForegroundService(context, new Intent(context, GPSService.class));
				}
			}
		}
	}

}
