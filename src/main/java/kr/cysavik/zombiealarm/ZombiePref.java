/*
 * Wraps the private "ZOMBIE" shared-preferences file in a single instance created by init. It
 * stores the persistent data path, the share flag, the purchased survival mode, the alarm string
 * and an alarm key counter, and it also holds a Facebook token caching strategy. Every setter
 * commits synchronously through one shared editor.
 */
package kr.cysavik.zombiealarm;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;

import kr.cysavik.zombiealarm.util.ZombieLog;

public class ZombiePref {

	private static final String ID = "ZOMBIE";
	/**
	 * Null until init runs; each init call replaces the earlier instance.
	 */
	public static ZombiePref INSTANCE;
	private ZombieLog log = ZombieLog.getLogger(getClass());
	private SharedPreferences pref;
	private SharedPreferences.Editor editor;
	private TokenCachingStrategy facebookCachingStrategy;
	
	private ZombiePref(Context context) {
		pref = context.getSharedPreferences(ID, Context.MODE_PRIVATE);
		editor = pref.edit();
		facebookCachingStrategy = new SharedPreferencesTokenCachingStrategy(context);
	}
	
	public static void init(Context context) {
		INSTANCE = new ZombiePref(context);
	}
	
	public TokenCachingStrategy getFacebookCachingStrategy() {
		return facebookCachingStrategy;
	}
	
	public void setPersistentDataPath(String path) {
		editor.putString("persistentDataPath", path).commit();
	}
	
	public String getPersistentDataPath() {
		// Returns null if the path was never saved.
		return pref.getString("persistentDataPath", null);
	}
	
	public void setShareComplete(boolean complete) {
		editor.putBoolean("shareComplete", complete).commit();
	}
	
	public boolean isShareComplete() {
		return pref.getBoolean("shareComplete", false);
	}
	
	public void setPurchaseSurvivalMode(String resourceId) {
		log.d("setPurchaseSurvivalMode() called: " + resourceId);
		editor.putString("purchaseSurvivalMode", resourceId).commit();
	}
	
	public String getPurchasedSurvivalMode() {
		log.d("getPurchasedSurvivalMode() called: " + pref.getString("purchaseSurvivalMode", null));
		return pref.getString("purchaseSurvivalMode", null);
	}
	
	public void setAlarms(String alarms) {
		log.d("setAlarms() called: " + alarms);
		editor.putString("alarms", alarms).commit();
	}
	
	public String getAlarms() {
		log.d("getAlarms() called");
		return pref.getString("alarms", null);
	}
	
	public synchronized int getNewAlarmKey() {
		// Keys step by 10 from 0, so the first call returns 10 and the next returns 20.
		// synchronized keeps two threads in this process from getting the same key, and the commit
		// makes the counter survive restarts.
		int key = pref.getInt("alarmKey", 0) + 10;
		editor.putInt("alarmKey", key).commit();
		return key;
	}
	
}
