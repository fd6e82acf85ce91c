package kr.cysavik.zombiealarm.alarm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kr.cysavik.zombiealarm.ZombiePref;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One alarm as saved through ZombiePref. In the repeat day flag, bit d stands for Calendar day
 * d+1, so bit 0 is Sunday and bit 6 is Saturday; a flag of 0 rings once, at the alarm date.
 */
public class Alarm {

	private int key;
	private int repeatDayFlag;
	private Date alarmDate;

	public void setIntKey(int key) {
		this.key = key;
	}

	public int getIntKey() {
		return key;
	}

	/**
	 * unregisterAlarm matches saved alarms by this decimal string, so it must match the string
	 * Unity was given.
	 */
	public String getKey() {
		return String.valueOf(key);
	}

	public void setRepeatDayFlag(int repeatDayFlag) {
		this.repeatDayFlag = repeatDayFlag;
	}

	public int getRepeatDayFlag() {
		return repeatDayFlag;
	}

	public boolean isRepeat() {
		return repeatDayFlag != 0;
	}

	public void setAlarmDate(Date alarmDate) {
		this.alarmDate = alarmDate;
	}

	public Date getAlarmDate() {
		return alarmDate;
	}

	/** The saved alarms, or an empty list when none is saved. */
	public static List<Alarm> getAlarms() {
		List<Alarm> alarms = new ArrayList<Alarm>();
		String saved = ZombiePref.INSTANCE.getAlarms();
		// Nothing saved yet gives an empty list, not an error.
		if (saved == null) {
			return alarms;
		}
		try {
			JSONArray array = new JSONArray(saved);
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				Alarm alarm = new Alarm();
				alarm.setIntKey(item.getInt("key"));
				alarm.setRepeatDayFlag(item.getInt("repeatDayFlag"));
				// Dates are stored as epoch milliseconds, as saveAlarms writes them.
				alarm.setAlarmDate(new Date(item.getLong("alarmDate")));
				alarms.add(alarm);
			}
		} catch (JSONException e) {
			// A malformed entry stops the reading, but the alarms read before it are still
			// returned.
			e.printStackTrace();
		}
		return alarms;
	}

	public static void saveAlarms(List<Alarm> alarms) {
		JSONArray array = new JSONArray();
		try {
			for (Alarm alarm : alarms) {
				array.put(new JSONObject().put("key", alarm.key).put("repeatDayFlag", alarm.repeatDayFlag)
						.put("alarmDate", alarm.alarmDate.getTime()));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// This replaces the whole saved list; an empty list saves "[]".
		ZombiePref.INSTANCE.setAlarms(array.toString());
	}
}
