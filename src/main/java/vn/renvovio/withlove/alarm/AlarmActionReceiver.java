/*
 * Handles taps on alarm notification buttons. Every broadcast stops the alarm sound and vibration
 * and removes that alarm's notification. Only the open-app action goes on to launch MainActivity
 * with the broadcast's extras.
 */
package vn.renvovio.withlove.alarm;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import vn.renvovio.withlove.MainActivity;

public class AlarmActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("AlarmActionReceiver", "onReceive");
        // The sound stops before the intent is checked, so even a null intent silences the alarm.
        AlarmSound.getInstance(context).stop(context);
        if (intent != null) {
            try {
                int alarmId = intent.getIntExtra(AlarmReceiver.EXTRA_ALARM_ID, -1);
                String actionType = intent.getAction();

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // This id matches the one AlarmReceiver passes to notify; without the id extra the
                // default -1 is cancelled instead.
                notificationManager.cancel(alarmId);

                if(AlarmButtonModel.TYPE_OPEN_APP.equals(actionType)) {
                    Bundle bundle = intent.getExtras();
                    Intent editIntent = new Intent(context, MainActivity.class);
                    editIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    editIntent.addCategory("android.intent.category.LAUNCHER");
                    if (bundle != null) {
                        // Copying the extras forwards the serialized alarm that AlarmReceiver put
                        // under MainActivity.EXTRA_ALARM on the action intent.
                        editIntent.putExtras(bundle);
                    }
                    context.startActivity(editIntent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
