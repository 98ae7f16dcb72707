/*
 * Connects alarm scheduling to JavaScript. scheduleAlarm builds an AlarmModel from a JS map,
 * registers a wake-up broadcast to AlarmReceiver at the next time its hour and minute come round,
 * and stores the model in AlarmTable. deleteAlarm cancels that broadcast and removes the row.
 * AlarmTable is the shared state: after each change, setBootReceiver reads it to enable
 * AlarmBootReceiver while any alarm is stored and to disable it when none is. scheduleAlarmExact
 * and setBootReceiver are static and take a Context, so they can run without a module instance.
 */
package vn.renvovio.withlove.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

public class RNAlarmManager extends ReactContextBaseJavaModule {

    private Context mContext;
    private AlarmTable mAlarmTable;

    public RNAlarmManager(Context context, ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = context;
        mAlarmTable = AlarmTable.getInstance(context);
    }

    @Override
    public @Nonnull
    String getName() {
        // JavaScript reaches this module under this name through React Native's NativeModules.
        return "RNAlarmManager";
    }

    @Override
    public Map<String, Object> getConstants() {
        // These values appear as constants on the JS module, so JavaScript can pass the same
        // button type values that AlarmButtonModel defines.
        final Map<String, Object> constants = new HashMap<>();
        constants.put("BUTTON_TYPE_OPEN_APP", AlarmButtonModel.TYPE_OPEN_APP);
        constants.put("BUTTON_TYPE_DISMISS", AlarmButtonModel.TYPE_DISMISS);
        return constants;
    }

    /**
     * Computes the next firing time from the model's hour and minute and registers it with
     * AlarmManager. A later call for the same id replaces the earlier registration.
     */
    public static void scheduleAlarmExact(Context ctx, AlarmModel alarmModel) {
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Calendar now = Calendar.getInstance();
        Calendar cal = (Calendar) now.clone();
        // For example, at 09:15 an alarm with hour 7 and minute 30 gives 07:30:00.000 today, which
        // is earlier, so the step below moves it to tomorrow.
        cal.set(Calendar.HOUR_OF_DAY, alarmModel.getHour());
        cal.set(Calendar.MINUTE, alarmModel.getMinute());
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // a time that has already passed today fires tomorrow
        if (cal.compareTo(now) <= 0) {
            cal.add(Calendar.DATE, 1);
        }
        Intent intent = new Intent(ctx, AlarmReceiver.class);
        intent.putExtra(AlarmReceiver.EXTRA_ALARM_ID, alarmModel.getId());
        // The alarm id is the request code, so each id has its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the extra on an existing one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx,
                alarmModel.getId(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        try {
            // On API 23 and later the alarm is set as an alarm clock, and the same intent also
            // serves as the show intent. API 21 and 22 use setExact. Older versions use set, which
            // the system may deliver inexactly on API 19 and 20.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setAlarmClock(
                        new AlarmManager.AlarmClockInfo(cal.getTimeInMillis(), pendingIntent),
                        pendingIntent
                );
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    @ReactMethod
    public void vibrateNow() {
        final Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        // Pattern: no delay, 800 ms on, 800 ms off, repeating from index 0. It keeps going until
        // the cancel below runs 5000 ms later, which gives about four pulses.
        vibrator.vibrate(new long[]{0, 800, 800}, 0);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                vibrator.cancel();
            }
        }, 5000);
    }

    @ReactMethod
    public void getScheduledAlarms(final Callback callback) {
        // Every stored alarm, not only those registered with AlarmManager, is returned as an array
        // of maps through the callback with a null first argument.
        ArrayList<AlarmModel> list = mAlarmTable.findList();
        WritableArray alarms = Arguments.createArray();
        for (int i = 0; i < list.size(); i++) {
            alarms.pushMap(list.get(i).toWritableMap());
        }
        callback.invoke(null, alarms);
    }

    @ReactMethod
    public void scheduleAlarm(final ReadableMap config, final Callback callback) {
        AlarmModel alarmModel = new AlarmModel(config);
        // The alarm is scheduled before it is saved. An existing id is updated in place rather
        // than inserted twice.
        scheduleAlarmExact(mContext, alarmModel);
        if (mAlarmTable.find(alarmModel.getId()) == null) {
            mAlarmTable.insert(alarmModel);
        } else {
            mAlarmTable.update(alarmModel);
        }
        // This runs after the table change, so the boot receiver state matches the new alarm
        // count.
        setBootReceiver(mContext);
        callback.invoke(null, alarmModel.toWritableMap());
    }

    @ReactMethod
    public void deleteAlarm(final int alarmId, final Callback callback) {
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(mContext, AlarmReceiver.class);
        intent.putExtra(AlarmReceiver.EXTRA_ALARM_ID, alarmId);
        // Same receiver class and request code as in scheduleAlarmExact, so this intent matches
        // the registered one and cancel removes it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, alarmId, intent, 0);
        alarmManager.cancel(pendingIntent);
        mAlarmTable.delete(alarmId);
        setBootReceiver(mContext);
        callback.invoke();
    }

    public static void setBootReceiver(Context context) {
        // At least one stored alarm turns the boot receiver on, and an empty table turns it off.
        if (AlarmTable.getInstance(context).findList().size() > 0) {
            enableBootReceiver(context);
        } else {
            disableBootReceiver(context);
        }
    }

    private static void enableBootReceiver(Context context) {
        ComponentName receiver = new ComponentName(context, AlarmBootReceiver.class);
        PackageManager pm = context.getPackageManager();
        // Only an explicitly disabled receiver is switched on. The default state is left as it is,
        // so the manifest setting applies.
        if (pm.getComponentEnabledSetting(receiver) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }

    private static void disableBootReceiver(Context context) {
        ComponentName receiver = new ComponentName(context, AlarmBootReceiver.class);
        PackageManager pm = context.getPackageManager();
        // The receiver is disabled without checking its current state. DONT_KILL_APP keeps the
        // running process alive during the change.
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
