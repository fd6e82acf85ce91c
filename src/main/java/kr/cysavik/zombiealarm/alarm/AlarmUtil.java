/*
 * Turns a saved Alarm into AlarmManager wakeup broadcasts to AlarmService and cancels them again.
 * An alarm with no repeat days gets one exact set() at its date, and a repeating one gets a weekly
 * setRepeating() for each flagged day at the alarm's time of day. Every PendingIntent wraps the
 * same Intent, so only the request code tells them apart, which lets unregisterAlarm cancel by
 * recomputing codes.
 */
package kr.cysavik.zombiealarm.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import kr.cysavik.zombiealarm.AlarmService;
import kr.cysavik.zombiealarm.ZombieAlarmApplication;

/**
 * Schedules alarms as RTC_WAKEUP broadcasts to AlarmService. Keys are 10 apart, so an alarm's
 * broadcasts use the request codes key + day (0 to 6); a one-time alarm uses the key itself.
 */
public class AlarmUtil {

	private static final int DAYS_OF_WEEK = 7;

	public static void registerAlarmToAlarmManager(Alarm alarm) {
		Context context = ZombieAlarmApplication.context;
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (!alarm.isRepeat()) {
			alarmManager.set(AlarmManager.RTC_WAKEUP, alarm.getAlarmDate().getTime(),
					makePendingIntent(context, alarm.getIntKey()));
			return;
		}

		Calendar alarmTime = Calendar.getInstance();
		alarmTime.setTime(alarm.getAlarmDate());
		for (int day = 0; day < DAYS_OF_WEEK; day++) {
			// Only bits 0 to 6 are read; any higher bit is ignored.
			if ((alarm.getRepeatDayFlag() & (1 << day)) == 0) {
				continue;
			}
			// The next time of day on that weekday, from now on.
			Calendar next = Calendar.getInstance();
			// Calendar counts Sunday as 1, so day + 1 is the target weekday, and adding 7 before
			// the modulo keeps the result non-negative. For a Monday bit (day 1) on a Wednesday
			// (4), (2 - 4 + 7) % 7 = 5 days ahead; on the same weekday it gives 0, today.
			next.add(Calendar.DAY_OF_MONTH, (day + 1 - next.get(Calendar.DAY_OF_WEEK) + DAYS_OF_WEEK) % DAYS_OF_WEEK);
			next.set(Calendar.HOUR_OF_DAY, alarmTime.get(Calendar.HOUR_OF_DAY));
			next.set(Calendar.MINUTE, alarmTime.get(Calendar.MINUTE));
			next.set(Calendar.SECOND, alarmTime.get(Calendar.SECOND));
			next.set(Calendar.MILLISECOND, 0);
			// If that time today has passed, or is exactly now, the first ring moves a week on.
			if (!next.after(Calendar.getInstance())) {
				next.add(Calendar.DAY_OF_MONTH, DAYS_OF_WEEK);
			}
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(),
					AlarmManager.INTERVAL_DAY * DAYS_OF_WEEK, makePendingIntent(context, alarm.getIntKey() + day));
		}
	}

	/** Cancels the alarm's broadcasts and removes it from the saved alarms. */
	public static void unregisterAlarm(String key) {
		Context context = ZombieAlarmApplication.context;
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		int intKey = Integer.parseInt(key);
		// All seven codes are cancelled whatever the flag; code key + 0 also covers a one-time
		// alarm.
		for (int day = 0; day < DAYS_OF_WEEK; day++) {
			alarmManager.cancel(makePendingIntent(context, intKey + day));
		}

		List<Alarm> alarms = Alarm.getAlarms();
		// Removes every saved alarm with this key, duplicates included.
		for (Iterator<Alarm> it = alarms.iterator(); it.hasNext();) {
			if (it.next().getKey().equals(key)) {
				it.remove();
			}
		}
		Alarm.saveAlarms(alarms);
	}

	private static PendingIntent makePendingIntent(Context context, int requestCode) {
		Intent intent = new Intent(context, AlarmService.class);
		return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
