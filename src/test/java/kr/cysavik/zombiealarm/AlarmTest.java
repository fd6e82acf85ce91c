/*
 * Drives AlarmService's alarm calls and its broadcast under Robolectric, then checks what the
 * shadow AlarmManager recorded and what Alarm saved. Registering fills both the schedule and the
 * saved list; unregistering must remove only the given key from each. Firing a scheduled
 * PendingIntent with different activities listed on top shows when Unity is started, and a boot
 * broadcast over directly saved alarms shows which ones are scheduled again.
 */
package kr.cysavik.zombiealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kr.cysavik.zombiealarm.alarm.Alarm;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;

public class AlarmTest extends StartedAppTest {

	private static final long WEEK = AlarmManager.INTERVAL_DAY * 7;
	/**
	 * Bits 1 and 5, Calendar days 2 and 6: Monday and Friday, value 34.
	 */
	private static final int MONDAY_AND_FRIDAY = 1 << 1 | 1 << 5;

	@Test
	public void registerSchedulesAndSavesAndUnregisterForgetsOnlyThatAlarm() throws Exception {
		AlarmService service = AlarmService.getInstance();
		String once = service.registerAlarm("2026-12-24 07:30:00", 0);
		String weekly = service.registerAlarm("2026-12-14 06:00:00", MONDAY_AND_FRIDAY);
		assertNotEquals(once, weekly);
		// Keys are saved in registration order.
		assertEquals(Arrays.asList(once, weekly), savedKeys());

		List<ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
		// One set() for the one-time alarm plus one weekly alarm per flagged day.
		assertEquals(3, scheduled.size());
		Set<Integer> days = new HashSet<Integer>();
		for (ScheduledAlarm alarm : scheduled) {
			assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
			// The shadow records a set() call with interval 0, which marks the one-time alarm.
			if (alarm.interval == 0) {
				assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-12-24 07:30").getTime(),
						alarm.triggerAtTime);
				continue;
			}
			assertEquals(WEEK, alarm.interval);
			long now = System.currentTimeMillis();
			// The next ring lies strictly after now and no more than a week away.
			assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + WEEK);
			Calendar at = Calendar.getInstance();
			at.setTimeInMillis(alarm.triggerAtTime);
			assertEquals(6, at.get(Calendar.HOUR_OF_DAY));
			assertEquals(0, at.get(Calendar.MINUTE));
			days.add(at.get(Calendar.DAY_OF_WEEK));
		}
		assertEquals(new HashSet<Integer>(Arrays.asList(Calendar.MONDAY, Calendar.FRIDAY)), days);

		service.unregisterAlarm(once);
		assertEquals(Collections.singletonList(weekly), savedKeys());
		// Only the two weekly alarms of the other key are left.
		assertEquals(2, alarms().getScheduledAlarms().size());
		for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			assertEquals(WEEK, alarm.interval);
		}
	}

	@Test
	public void firedAlarmWakesTheScreenAndBringsUnityToTheFrontUnlessOnTop() throws Exception {
		AlarmService.getInstance().registerAlarm("2026-12-24 07:30:00", 0);
		ScheduledAlarm alarm = alarms().getNextScheduledAlarm();

		// Newer systems list only the caller's own tasks, so with the app gone the list is empty.
		topActivity(null);
		// Delivers the broadcast to AlarmService as the alarm going off would.
		alarm.operation.send();
		idle();
		assertEquals(MyUnityPlayerActivity.class.getName(), lastStarted().getComponent().getClassName());
		// With no task listed Unity is started, and the latest wake lock is no longer held once
		// the looper is idle.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		topActivity(FacebookActivity.class);
		// Discards earlier starts so the next check sees only this broadcast's.
		lastStarted();
		alarm.operation.send();
		idle();
		Intent started = lastStarted();
		assertEquals(MyUnityPlayerActivity.class.getName(), started.getComponent().getClassName());
		// With another activity of the app on top, Unity is reordered to the front rather than
		// started anew.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
		assertTrue(ShadowPowerManager.getLatestWakeLock() != null);

		topActivity(MyUnityPlayerActivity.class);
		alarm.operation.send();
		idle();
		// With Unity already on top, nothing is started.
		assertNull(lastStarted());
	}

	@Test
	public void bootSchedulesAgainTheFutureAndRepeatingAlarmsOnly() {
		long day = AlarmManager.INTERVAL_DAY;
		long now = System.currentTimeMillis();
		// Key 10 rang once a day ago, key 20 rings once a day from now, and key 30 repeats on
		// Mondays from a date thirty days past.
		Alarm.saveAlarms(Arrays.asList(alarm(10, 0, now - day), alarm(20, 0, now + day), alarm(30, 1 << 1, now - 30 * day)));

		application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		List<Integer> requestCodes = new ArrayList<Integer>();
		for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			requestCodes.add(shadowOf(alarm.operation).getRequestCode());
		}
		Collections.sort(requestCodes);
		// 20 is the future one-time alarm (key + 0) and 31 is key 30 plus Monday's bit 1; the past
		// one-time alarm 10 is dropped, while the repeating one stays though its date has passed.
		assertEquals(Arrays.asList(20, 31), requestCodes);
	}

	private static Alarm alarm(int key, int repeatDayFlag, long time) {
		Alarm alarm = new Alarm();
		alarm.setIntKey(key);
		alarm.setRepeatDayFlag(repeatDayFlag);
		alarm.setAlarmDate(new Date(time));
		return alarm;
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE));
	}

	private static List<String> savedKeys() {
		List<String> keys = new ArrayList<String>();
		for (Alarm alarm : Alarm.getAlarms()) {
			keys.add(alarm.getKey());
		}
		return keys;
	}

	/** Makes the given activity the top of the one task listed, or lists no task for null. */
	private void topActivity(Class<?> activity) {
		List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
		if (activity != null) {
			ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			task.topActivity = new ComponentName(application, activity);
			tasks.add(task);
		}
		// Replaces the task list that the shadow ActivityManager reports.
		shadowOf((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
	}
}
