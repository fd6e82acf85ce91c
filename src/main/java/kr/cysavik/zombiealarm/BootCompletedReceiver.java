/*
 * On device boot, reloads the stored alarms and registers each one that is repeating or not yet
 * past with the alarm manager again, skipping one-shot alarms whose time has gone by.
 */
package kr.cysavik.zombiealarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kr.cysavik.zombiealarm.alarm.Alarm;
import kr.cysavik.zombiealarm.alarm.AlarmUtil;
import kr.cysavik.zombiealarm.util.ZombieLog;

public class BootCompletedReceiver extends BroadcastReceiver
{    
    private ZombieLog log = ZombieLog.getLogger(getClass());
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        log.d("BootReceiver onReceive() called");
        
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
        {
            List<Alarm> alarms = Alarm.getAlarms();

            // Integer division drops milliseconds: 1234567 ms becomes 1234000.
            Date currDate = new Date(System.currentTimeMillis() / 1000 * 1000);
            // Seconds and milliseconds are zeroed so an alarm set for the current minute compares
            // equal to now.
            currDate.setSeconds(0);

            for (Alarm alarm : alarms)
            {
                Calendar alarmTime = Calendar.getInstance();
                alarmTime.setTime(alarm.getAlarmDate());

                // An alarm exactly at the current minute is still registered; only non-repeating
                // alarms strictly earlier are skipped.
                if (!alarmTime.getTime().equals(currDate) && !alarmTime.getTime().after(currDate) && !alarm.isRepeat())
                {
                    continue;
                }
                AlarmUtil.registerAlarmToAlarmManager(alarm);
            }
        }
    }

}
