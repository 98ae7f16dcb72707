package vn.renvovio.withlove.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Alarms set with AlarmManager are lost on reboot, so every stored alarm is scheduled again once
 * the device has booted. RNAlarmManager keeps this receiver enabled only while alarms exist.
 */
public class AlarmBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("AlarmBootReceiver", "onReceive");
        // Any other action, or a null intent, is ignored.
        if (intent != null && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // Alarms are rebuilt from the stored table. An empty table schedules nothing.
            for (AlarmModel alarmModel : AlarmTable.getInstance(context).findList()) {
                RNAlarmManager.scheduleAlarmExact(context, alarmModel);
            }
        }
    }
}
