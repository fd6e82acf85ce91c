package kr.cysavik.zombiealarm.social;

import android.app.Activity;

/**
 * Keeps one shared ZombieFacebook for the whole process.
 */
public class ZombieAlarmSnsUtil {

	private static final String[] READ_PERMISSIONS = { "user_photos" };

	private static ZombieFacebook facebook;

	/**
	 * Only the first activity's application context is kept, so no activity outlives its screen.
	 */
	public static ZombieFacebook getFacebook(Activity activity) {
		if (facebook == null) {
			facebook = new ZombieFacebook(activity.getApplicationContext(), READ_PERMISSIONS);
		}
		return facebook;
	}

}
