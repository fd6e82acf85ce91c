/*
 * Thin wrapper over android.util.Log that writes debug, info and error messages under one shared
 * tag.
 */
package kr.cysavik.zombiealarm.util;

import android.util.Log;

public class ZombieLog {

	private static final String PREFIX = "Unity.";

	/**
	 * Set once, from the class given to the first getLogger call; later callers get the same
	 * instance and tag.
	 */
	private static String tag;

	private static ZombieLog INSTANCE = null;

	private ZombieLog(Class<?> clz) {
		tag = PREFIX + clz.getSimpleName();
	}

	public static ZombieLog getLogger(Class<?> clz) {
		if(INSTANCE == null){
			INSTANCE = new ZombieLog(clz);
		}
		return INSTANCE;
	}

	public void i(String msg) {
		Log.i(tag, msg);
	}

	public void e(String msg) {
		Log.e(tag, msg);
	}

	public void d(String msg) {
		Log.d(tag, msg);
	}

}
