/*
 * Runs when a scheduled alarm fires and loads the alarm from AlarmTable by the id extra. While
 * MainActivity is active the alarm goes to JavaScript as an event; otherwise a notification is
 * posted and the sound starts. In both cases the alarm is then passed to
 * RNAlarmManager.scheduleAlarmExact. Notification buttons go to AlarmActionReceiver, which uses
 * the same EXTRA_ALARM_ID and notification id.
 */
package vn.renvovio.withlove.alarm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;

import vn.renvovio.withlove.MainActivity;
import vn.renvovio.withlove.R;
import vn.renvovio.withlove.event.RNEventManager;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Extra key for the alarm's row id, read here and by AlarmActionReceiver.
     */
    public static final String EXTRA_ALARM_ID = "alarmId";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("AlarmReceiver", "onReceive");
        if (intent != null) {
            try {
                Bundle bundle = intent.getExtras();
                // getInt yields 0 when the key is missing, and find then returns null unless a row
                // has id 0.
                int alarmId = bundle.getInt(EXTRA_ALARM_ID);

                AlarmModel alarmModel = AlarmTable
                        .getInstance(context)
                        .find(alarmId);



                // A deleted alarm has no row, so nothing is shown or rescheduled.
                if(alarmModel != null) {
                    if(MainActivity.isActive()) {
                        RNEventManager.sendEvent(RNEventManager.EVENT_ON_ALARM_RECEIVED,
                                MainActivity.getAppState(),
                                alarmModel.toWritableMap());
                    } else {
                        sendNotification(context, alarmModel);
                    }

                    // Rescheduling follows delivery in both branches, so an alarm shown inside the
                    // app is scheduled again just like one shown as a notification.
                    RNAlarmManager.scheduleAlarmExact(context,
                            alarmModel);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a high-priority notification whose id is the alarm id, sets up its tap and button
     * intents, then starts AlarmSound. The notification itself has no sound because AlarmSound
     * plays the tone.
     */
    public void sendNotification(Context context, AlarmModel alarm) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        int requestId = alarm.getId();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "alarm")
                .setSmallIcon(R.mipmap.ic_stat_ic_notification)
                .setContentTitle(alarm.getTitle())
                .setContentText(alarm.getBody())
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_ALARM)
                .setSound(null)
                .setVibrate(new long[] { 1000, 2000 });

        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(MainActivity.EXTRA_ALARM, alarm);
        // Using the alarm id as the request code keeps each alarm's PendingIntent separate.
        // FLAG_UPDATE_CURRENT refreshes the alarm extra if a PendingIntent already exists for that
        // id.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8.0 and later a notification needs a channel, so the alarm channel is
            // created on every call before the notification is built.
            NotificationChannel notificationChannel = new NotificationChannel("alarm", "alarmnotif", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{1000, 2000});
            notificationManager.createNotificationChannel(notificationChannel);

            builder.setChannelId(notificationChannel.getId());
        }

        ArrayList<AlarmButtonModel> buttons = alarm.getButtons();
        if(buttons != null) {
            for(AlarmButtonModel buttonModel : buttons) {
                Intent actionIntent = new Intent(context, AlarmActionReceiver.class);
                actionIntent.setAction(buttonModel.getType());
                actionIntent.putExtra(EXTRA_ALARM_ID, alarm.getId());
                actionIntent.putExtra(MainActivity.EXTRA_ALARM, alarm);
                // All buttons share the request code, but each intent's action is its button type,
                // so different types get distinct PendingIntents. FLAG_CANCEL_CURRENT replaces any
                // earlier one with the same type for this alarm.
                PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, requestId, actionIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                builder.addAction(new NotificationCompat.Action(android.R.drawable.ic_lock_idle_alarm, buttonModel.getText(), actionPendingIntent));
            }
        }

        Notification notification = builder.build();

        notificationManager.notify(alarm.getId(), notification);

        // play sound
        AlarmSound.getInstance(context)
                .start(context, alarm.getSoundDuration());
    }
}
