package jalritia.gtms.mobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.imaging.Logger2;

import jalritia.gtms.mobile.provider.MultiprocessPreferences;
import jalritia.gtms.mobile.service.GPSService;

/**
 * Target of the "ACTION.RESTART.PersistentService" alarms (GPSService on destroy,
 * ExtendWNInterface.triggerService): starts GPSService again. On boot it does so only when the
 * stored boot flag (ExtendWNInterface.setDeviceBoot) is "true".
 */
public class RestartServiceReceiver extends BroadcastReceiver {
	private final String logTag = getClass().getSimpleName();

	private static final String ACTION_RESTART = "ACTION.RESTART.PersistentService";

	public RestartServiceReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Logger2.debug(logTag, "onReceive : " + action);

		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			// 부팅시 자동실행 설정값이 "true" 인 경우에만 서비스 시작
			String isBoot = MultiprocessPreferences.getInstance(context).getString(Intent.ACTION_BOOT_COMPLETED, "false");
			if (!"true".equals(isBoot)) {
				Logger2.debug(logTag, "boot 자동실행 사용안함");
				return;
			}
		} else if (!ACTION_RESTART.equals(action)) {
			return;
		}

		// 서비스 재시작 (26부터 foreground)
		Intent serviceIntent = new Intent(context, GPSService.class);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(serviceIntent);
		} else {
			context.startService(serviceIntent);
		}
	}
}
