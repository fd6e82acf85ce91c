/*
 * Keeps one process-wide wake lock that wakes the device and turns the screen on bright, held from
 * acquireWakeLock until releaseLock.
 */
package kr.cysavik.zombiealarm;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

public class WakeLockUtil {

	private static PowerManager.WakeLock wakeLock = null;
	
	public static void acquireWakeLock(Context context) {
		Log.e("PushWakeLock", "Acquiring wakelock");
		Log.e("PushWakeLock", "wakelock = " + wakeLock);
		// A repeated acquire while a lock is held does nothing, so a single release frees it.
		if (wakeLock != null) {
			return;
		}

		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);

		wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "ZOMBIE-ALARM");

		wakeLock.acquire();
	}

	public static void releaseLock() {
		Log.e("PushWakeLock", "Releasing wakelock");
		Log.e("PushWakeLock", "relase wakeLock = " + wakeLock);
		if (wakeLock != null) {
			wakeLock.release();
			// Clearing the field lets the next acquire create a fresh lock.
			wakeLock = null;
		}
	}
}
