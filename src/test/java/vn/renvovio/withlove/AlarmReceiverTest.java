/*
 * Drives the alarm path from end to end under Robolectric. Each test first resets process-wide
 * singletons with JsSide.newProcess. It then schedules alarms through RNAlarmManager as JS would,
 * and fires the captured PendingIntent or broadcasts to AlarmReceiver. Finally it advances the
 * main looper so the receiver's posted work runs. Sound is judged from the newest MediaPlayer
 * together with the shadow vibrator, while the notification and alarm shadows show what was posted
 * and rescheduled.
 */
package vn.renvovio.withlove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import vn.renvovio.withlove.alarm.AlarmModel;
import vn.renvovio.withlove.alarm.AlarmReceiver;
import vn.renvovio.withlove.alarm.AlarmSound;
import vn.renvovio.withlove.alarm.RNAlarmManager;

/** An alarm fires, its notification's buttons are tapped, the device reboots. */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    private Application mApp;
    private JsSide mJs;
    private ShadowAlarmManager mAlarms;
    private ShadowNotificationManager mNotifications;
    private ShadowVibrator mVibrator;
    /** Every MediaPlayer made, the device's decoder being Robolectric's. */
    private final List<MediaPlayer> mPlayers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        JsSide.newProcess();
        mApp = RuntimeEnvironment.getApplication();
        mJs = new JsSide(mApp);
        mAlarms = shadowOf(mApp.getSystemService(AlarmManager.class));
        mNotifications = shadowOf(mApp.getSystemService(NotificationManager.class));
        mVibrator = shadowOf(mApp.getSystemService(Vibrator.class));
        // Gives the shadow player media info for the alarm resource: a 200000 ms length, longer
        // than any sound limit tested here, and a 0 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + mApp.getPackageName() + "/" + R.raw.alarm_littleidea), new ShadowMediaPlayer.MediaInfo(200000, 0));
        // Records each player the code creates, so sounding can inspect the newest one and the
        // tests can check whether a player was released.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
    }

    /** Schedules alarm 1 as JS does, with an Open and a Dismiss button, and takes its alarm. */
    private ShadowAlarmManager.ScheduledAlarm scheduleAlarm(int soundDuration) {
        mJs.module(RNAlarmManager.class).scheduleAlarm(JsSide.alarmConfig(1, 7, 30, soundDuration,
                JavaOnlyMap.of("type", "ALARM_ACTION_OPEN_APP", "text", "Open"),
                JavaOnlyMap.of("type", "ALARM_ACTION_DISMISS", "text", "Dismiss")), args -> { });
        // getNextScheduledAlarm also removes the alarm from the shadow's list. A later count
        // therefore shows only alarms set after this point.
        return mAlarms.getNextScheduledAlarm();
    }

    private static void idle(long millis) {
        // idleFor moves the main looper's clock forward, which runs the delayed stop work the
        // sound posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private boolean sounding() {
        // The alarm counts as sounding only while the newest player is started and looping and the
        // vibrator is on.
        MediaPlayer player = mPlayers.get(mPlayers.size() - 1);
        return shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED
                && player.isLooping() && mVibrator.isVibrating();
    }

    @Test
    public void inBackgroundTheAlarmNotifiesSoundsForItsDurationAndIsScheduledAgain() throws Exception {
        // No activity exists here, so the app is not active: the alarm posts notification 1, named
        // after the alarm's id, and sends no event to JS.
        scheduleAlarm(20).operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = mNotifications.getNotification(1);
        assertEquals("Wake up", shadowOf(notification).getContentTitle());
        assertEquals("Time to write", shadowOf(notification).getContentText());
        assertEquals(2, notification.actions.length);
        assertEquals("Open", notification.actions[0].title);
        assertEquals("Dismiss", notification.actions[1].title);
        // The alarm popped in scheduleAlarm is gone, so this single entry is the next occurrence
        // that the receiver set.
        assertEquals(1, mAlarms.getScheduledAlarms().size());
        assertTrue(mJs.events.isEmpty());

        assertTrue(sounding());
        // soundDuration 20 means 20000 ms: the alarm still sounds at 19999 ms and stops 1 ms
        // later, with the player released to END.
        idle(19999);
        assertTrue(sounding());
        idle(1);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mPlayers.get(0)).getState());
        assertFalse(mVibrator.isVibrating());
    }

    @Test
    public void soundDurationDefaultsToThirtyAndIsCappedAtOneHundredTwentySeconds() {
        // Each pair is {requested seconds, expected ms}. A request of 0 falls back to 30 s, giving
        // 30000 ms, and 300 is capped at 120 s, giving 120000 ms. Both runs share the AlarmSound
        // singleton, and the second starts only after the first has stopped.
        long[][] durations = { { 0, 30000 }, { 300, 120000 } };
        for (long[] duration : durations) {
            AlarmSound.getInstance(mApp).start(mApp, (int) duration[0]);
            idle(duration[1] - 1);
            assertTrue(sounding());
            idle(1);
            assertFalse(mVibrator.isVibrating());
        }
    }

    @Test
    public void whileTheAppIsActiveTheAlarmGoesToJsAndUnknownAlarmsDoNothing() throws Exception {
        // A resumed MainActivity makes the app active, so the receiver emits onAlarmReceived with
        // appState "active" and posts no notification.
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowAlarmManager.ScheduledAlarm alarm = scheduleAlarm(20);

        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, mJs.events.size());
        assertEquals("onAlarmReceived", mJs.events.get(0)[0]);
        ReadableMap payload = (ReadableMap) mJs.events.get(0)[1];
        assertEquals("active", payload.getString("appState"));
        assertEquals(1, payload.getMap("data").getInt("id"));
        assertEquals(0, mNotifications.size());
        assertEquals(1, mAlarms.getScheduledAlarms().size());

        // Id 99 was never stored, so nothing more happens: no event, no notification, no extra
        // alarm.
        mApp.sendBroadcast(new Intent(mApp, AlarmReceiver.class).putExtra(AlarmReceiver.EXTRA_ALARM_ID, 99));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, mJs.events.size());
        assertEquals(0, mNotifications.size());
        assertEquals(1, mAlarms.getScheduledAlarms().size());
    }

    @Test
    public void notificationButtonsSilenceTheAlarmAndOpenOpensMainActivity() throws Exception {
        scheduleAlarm(20).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = mNotifications.getNotification(1);

        // actions[1] is Dismiss. It stops the sound and vibration and removes the notification,
        // but starts no activity.
        notification.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(mVibrator.isVibrating());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mPlayers.get(0)).getState());
        assertEquals(0, mNotifications.size());
        assertNull(shadowOf(mApp).getNextStartedActivity());

        // Broadcasting alarm 1 directly makes it sound again with a fresh notification, so the
        // Open button can be tested on its own.
        mApp.sendBroadcast(new Intent(mApp, AlarmReceiver.class).putExtra(AlarmReceiver.EXTRA_ALARM_ID, 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sounding());
        mNotifications.getNotification(1).actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(mVibrator.isVibrating());
        assertEquals(0, mNotifications.size());
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Open hands the stored AlarmModel to MainActivity as a Serializable extra under
        // EXTRA_ALARM.
        AlarmModel alarm = (AlarmModel) started.getSerializableExtra(MainActivity.EXTRA_ALARM);
        assertEquals(1, alarm.getId());
    }

    @Test
    public void afterBootEveryStoredAlarmIsScheduledAgain() {
        scheduleAlarm(20);
        mJs.module(RNAlarmManager.class).scheduleAlarm(JsSide.alarmConfig(2, 21, 0, 20), args -> { });
        // Both shadow alarms have now been popped, so AlarmManager looks as it does after a reboot
        // while AlarmTable still holds both rows.
        mAlarms.getNextScheduledAlarm();
        assertTrue(mAlarms.getScheduledAlarms().isEmpty());

        // ACTION_BOOT_COMPLETED reaches AlarmBootReceiver, which schedules every stored row again,
        // so the count returns to two.
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, mAlarms.getScheduledAlarms().size());
    }
}
