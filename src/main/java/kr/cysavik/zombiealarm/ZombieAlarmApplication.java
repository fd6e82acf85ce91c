/*
 * At process start, stores the application context in a static field and creates
 * ZombiePref.INSTANCE, which other classes read without a null check.
 */
package kr.cysavik.zombiealarm;

import android.app.Application;
import android.content.Context;

import kr.cysavik.zombiealarm.util.ZombieLog;

public class ZombieAlarmApplication extends Application {

	private ZombieLog log = ZombieLog.getLogger(getClass());
	public static Context context;
	
	@Override
	public void onCreate() {
		super.onCreate();
		log.d("ZombieAlarmApplication.onCreate() called");
		context = getApplicationContext();
		ZombiePref.init(getApplicationContext());
	}
	
}
