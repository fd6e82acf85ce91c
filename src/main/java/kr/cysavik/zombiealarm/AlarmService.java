/*
 * Exposes Android features through the shared instance from getInstance(). Its methods schedule
 * and persist alarms, adjust music volume, report lock and locale state, start activities, and
 * show native dialogs whose button presses are sent back to a named game object. Methods that use
 * the context field need setContext called first, whereas onReceive works only from the Context it
 * is handed. As a broadcast receiver, it brings the player activity forward while holding a wake
 * lock.
 */
package kr.cysavik.zombiealarm;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kr.cysavik.zombiealarm.alarm.Alarm;
import kr.cysavik.zombiealarm.alarm.AlarmUtil;
import kr.cysavik.zombiealarm.billing.BillingActivity;
import kr.cysavik.zombiealarm.util.ZombieLog;

public class AlarmService extends BroadcastReceiver {
    
    /**
     * Callback invoked on the game object named by the caller; the argument is "0" for the first
     * or only button and "1" for the second.
     */
    private static final String DIALOG_CALLBACK_METHOD_NAME = "alertDialogButtonClicked";
    private static final String FIRST_BUTTON_EVENT_NAME = "0";
    private static final String SECOND_BUTTON_EVENT_NAME = "1";
    private static final String ALARM_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    
    /**
     * Shared instance; context and nativeAlertDialog are per object, so any other instance of this
     * class does not see them.
     */
    private static final AlarmService INSTANCE = new AlarmService();
    /**
     * Null until setContext is called; playYoutube, getCountryCode, both volume methods and
     * checkLocked dereference it.
     */
    private Context context;
    
    /**
     * Last dialog created by either show method; while it is showing, new dialog requests are
     * dropped.
     */
    private AlertDialog nativeAlertDialog;
    private ZombiePref pref = ZombiePref.INSTANCE;
    private ZombieLog log = ZombieLog.getLogger(getClass());
    
    public static AlarmService getInstance() {
        return INSTANCE;
    }
    
    public void setContext(Context context) {
        this.context = context;
        log.d("Application context set.");
    }
    
    /** 새 알람 객체를 만들고 새 키를 부여하는 메서드 */
    private Alarm makeNewAlarm() {
        Alarm ret = new Alarm();
        ret.setIntKey(pref.getNewAlarmKey());
        log.d("alarm created");
        return ret;
    }
    
    /** 새 알람을 등록하고 저장한 뒤 그 key값을 return하는 메서드. */
    public String registerAlarm(String dateString, final int repeatDayFlag) {
        log.d("registerAlarm() called");
        
        // SimpleDateFormat is lenient by default, so out-of-range fields roll over: month 13 is
        // read as January of the following year.
        SimpleDateFormat dateFormat = new SimpleDateFormat(ALARM_DATETIME_FORMAT, Locale.getDefault());
        Date date = null;
        try {
            log.d("alarm time string: " + dateString);
            date = dateFormat.parse(dateString);
            log.d("parsed date: " + date);
        } catch (ParseException e) {
            e.printStackTrace();
            // On a parse failure null is returned before a key is drawn or anything is registered
            // or stored.
            return null;
        }
        
        log.d("repeatdayflag: " + repeatDayFlag);
        
        Alarm alarm = makeNewAlarm();
        alarm.setRepeatDayFlag(repeatDayFlag);
        alarm.setAlarmDate(date);
        
        // The alarm is handed to the alarm manager first, then appended to the stored list and the
        // whole list is saved back.
        AlarmUtil.registerAlarmToAlarmManager(alarm);
        
        List<Alarm> alarms = Alarm.getAlarms();
        alarms.add(alarm);
        Alarm.saveAlarms(alarms);
        
        return alarm.getKey();
    }
    
    /** 해당 등록된 알람을 삭제하는 메서드. */
    public void unregisterAlarm(String normalAlarmSystemKey) {
        AlarmUtil.unregisterAlarm(normalAlarmSystemKey);
    }
    
    public void log(String s) {
        log.d(s);
          
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        log.d("onReceive() called!");
        
        // Taken before the task check and released only after the activity start has been
        // requested.
        WakeLockUtil.acquireWakeLock(context);
        
        ComponentName componentName = null;        
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE); 
        // Only the top task is inspected; the activity is started only when it is not already on
        // top, or when no task is listed (newer systems list only the caller's own tasks).
        List<ActivityManager.RunningTaskInfo> taskInfo = manager.getRunningTasks(1); 
        componentName = taskInfo.isEmpty() ? null : taskInfo.get(0).topActivity;
        String topActivityName = componentName == null ? "" : componentName.getShortClassName();
        log.d("topActivityName : " + topActivityName);
        
        // getShortClassName gives the name relative to the package with a leading dot, so this
        // matches the player activity class in this package.
        if(!topActivityName.equals(".MyUnityPlayerActivity")){
            Intent activityIntent = new Intent(context, MyUnityPlayerActivity.class);   
            // NEW_TASK is needed to start an activity from a non-activity context, and
            // REORDER_TO_FRONT brings an existing instance forward instead of stacking a new one.
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(activityIntent);
        }
      
        WakeLockUtil.releaseLock();
    }  
    
    /**
     * Opens the URL with whichever app handles ACTION_VIEW for it, started from the context field.
     */
    public void playYoutube(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(intent);
    }
    
    public void makeFacebookSession(String gameObjectName, String facebookShareMessage) {
        log.d("makeFacebookSession() called!");

        // Uses the current player activity rather than the context field; the two extras carry the
        // target game object and the share text.
        Intent intent = new Intent(UnityPlayer.currentActivity.getApplicationContext(), FacebookActivity.class);
        intent.putExtra("gameObjectName", gameObjectName).putExtra("facebookShareMessage", facebookShareMessage);
        UnityPlayer.currentActivity.startActivity(intent);
    }

    public void purchaseSurvivalMode()
    {
        log.d("purchaseSurvivalMode() called!");
        
        Intent billingIntent = new Intent(UnityPlayer.currentActivity.getApplicationContext(), BillingActivity.class);
        UnityPlayer.currentActivity.startActivity(billingIntent);
        
    }
    
    public void persistentDataPath(String persistentDataPath) {
        log.d("persistentDataPath() called!");
        
        pref.setPersistentDataPath(persistentDataPath);
    }
    
    /**
     * Read-and-reset: returns the stored flag and clears it, so a second call returns false until
     * shareComplete(true) is called again.
     */
    public boolean checkShareComplete() {
        log.d("checkShareComplete() called!");
        
        boolean ret = pref.isShareComplete();
        pref.setShareComplete(false);
        return ret;
    }
    
    public void shareComplete(boolean flag) {
        pref.setShareComplete(flag);
    }
    
    /**
     * Returns the country's display name for the configured locale, not a code: for Locale.US with
     * an English display locale it is "United States".
     */
    public String getCountryCode() {
        String locale = context.getResources().getConfiguration().locale.getDisplayCountry();
        log.d("locale: " + locale);
        
        return locale;
    }
    
    public String hasSurvivalMode() {
        return pref.getPurchasedSurvivalMode();
    }

    /** 현재 음악 볼륨을 return하고, 볼륨을 최대 볼륨에 userVolume을 곱한 값으로 맞춥니다. */
    public int getClientVolumeAndSetVolume(float userVolume) {
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        int curVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        log.d("current volume: " + curVol);
        
        float maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // With a maximum of 15 and userVolume 0.5, 7.5 is truncated to 7; the level read before
        // the change is returned for a later setVolume call.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,  (int) (maxVol * userVolume), AudioManager.FLAG_PLAY_SOUND);
        log.d("set volume: " + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        
        return curVol;
    }
    
    public void setVolume(int curVol) {
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,  curVol, AudioManager.FLAG_PLAY_SOUND);
        log.d("back to volume: " + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
    
    /**
     * True while the keyguard restricts input, as when the lock screen is showing.
     */
    public boolean checkLocked() {
        KeyguardManager km = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
        boolean result = km.inKeyguardRestrictedInputMode();
        
        log.d("locked? " + result);
        
        return result;
    }
    
    public void quit() {
        UnityPlayer.currentActivity.finish();
    }
    
    public void showNativaAlertDialogTwoButton(final String title, final String message, final String firstButtonTitle, final String secondButtonTitle, final String gameObjectName) {
        // Checked on the calling thread so no work is posted while a dialog is up; both show
        // methods share the field, so either one blocks the other.
        if( nativeAlertDialog == null || (nativeAlertDialog != null && !nativeAlertDialog.isShowing())) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // Checked again here: a request queued before the first dialog was shown.
                    if (nativeAlertDialog != null && nativeAlertDialog.isShowing()) return;
                    AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity);
                    builder.setTitle(title)
                        .setPositiveButton(firstButtonTitle, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                UnityPlayer.UnitySendMessage(gameObjectName, DIALOG_CALLBACK_METHOD_NAME, FIRST_BUTTON_EVENT_NAME);
                            }
                        })
                        .setNegativeButton(secondButtonTitle, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                UnityPlayer.UnitySendMessage(gameObjectName, DIALOG_CALLBACK_METHOD_NAME, SECOND_BUTTON_EVENT_NAME);
                            }
                    });
                    
                    // A null or whitespace-only message leaves the dialog with only a title and
                    // buttons.
                    if ( message != null && message.trim().length() > 0 ) {
                        builder.setMessage(message);
                    }
                    
                    nativeAlertDialog = builder.create();
                    nativeAlertDialog.show();
                }
            });
        }
    }
    
    /**
     * Same flow as the two-button version, with a single positive button that reports "0".
     */
    public void showNativaAlertDialogOneButton(final String title, final String message, final String confirmButtonTitle, final String gameObjectName) {
        if( nativeAlertDialog == null || (nativeAlertDialog != null && !nativeAlertDialog.isShowing())) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (nativeAlertDialog != null && nativeAlertDialog.isShowing()) return;
                    AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity);
                    builder.setTitle(title)
                        .setPositiveButton(confirmButtonTitle, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                UnityPlayer.UnitySendMessage(gameObjectName, DIALOG_CALLBACK_METHOD_NAME, FIRST_BUTTON_EVENT_NAME);
                            }
                    });
                    
                    if ( message != null && message.trim().length() > 0 ) {
                        builder.setMessage(message);
                    }
                    
                    nativeAlertDialog = builder.create();
                    nativeAlertDialog.show();
                }
            });
        }
    }
}
