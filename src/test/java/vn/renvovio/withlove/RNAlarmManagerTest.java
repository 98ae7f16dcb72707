/*
 * Calls RNAlarmManager's JS-facing methods directly on a module taken from a JsSide. Callbacks are
 * captured as argument arrays: index 0 is the error slot, null on success, and index 1 holds the
 * result. The tests check the rows stored in AlarmTable, the alarm clock set in the shadow
 * AlarmManager, and whether AlarmBootReceiver is enabled, which follows whether any alarm remains.
 * They also cover vibrateNow and the exported constants.
 */
package vn.renvovio.withlove;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Vibrator;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowVibrator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import vn.renvovio.withlove.alarm.AlarmBootReceiver;
import vn.renvovio.withlove.alarm.AlarmTable;
import vn.renvovio.withlove.alarm.RNAlarmManager;

/** JS schedules, lists and deletes alarms, and vibrates. */
@RunWith(RobolectricTestRunner.class)
public class RNAlarmManagerTest {

    private Application mApp;
    private RNAlarmManager mManager;
    private ShadowAlarmManager mAlarms;

    @Before
    public void setUp() throws Exception {
        JsSide.newProcess();
        mApp = RuntimeEnvironment.getApplication();
        mManager = new JsSide(mApp).module(RNAlarmManager.class);
        mAlarms = shadowOf(mApp.getSystemService(AlarmManager.class));
    }

    /**
     * Returns the first callback invocation; if the callback was never called, get(0) throws
     * IndexOutOfBoundsException.
     */
    private Object[] schedule(JavaOnlyMap config) {
        List<Object[]> answers = new ArrayList<>();
        mManager.scheduleAlarm(config, args -> answers.add(args));
        return answers.get(0);
    }

    /**
     * Returns the enabled setting, where DEFAULT counts as not disabled; that is why some checks
     * only compare against DISABLED.
     */
    private int bootReceiverState() {
        return mApp.getPackageManager().getComponentEnabledSetting(
                new ComponentName(mApp, AlarmBootReceiver.class));
    }

    @Test
    public void scheduleAlarmStoresSetsTheNextAlarmClockAndAnswers() {
        long before = System.currentTimeMillis();
        Object[] answer = schedule(JsSide.alarmConfig(1, 7, 30, 20,
                JavaOnlyMap.of("type", "ALARM_ACTION_OPEN_APP", "text", "Open"),
                JavaOnlyMap.of("type", "ALARM_ACTION_DISMISS", "text", "Dismiss")));

        assertNull(answer[0]);
        JsSide.assertAlarm((ReadableMap) answer[1], 1, 7, 30, 20);

        assertEquals(1, mAlarms.getScheduledAlarms().size());
        long at = mAlarms.getScheduledAlarms().get(0).getAlarmClockInfo().getTriggerTime();
        // The next 07:30 lies after now and at most 24 h ahead. At 08:00 it is 23.5 h away on the
        // next day; at 07:00 it is 30 minutes away on the same day.
        assertTrue(at > before && at <= before + 24 * 3600 * 1000L);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(at);
        assertEquals(7, cal.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, cal.get(Calendar.MINUTE));
        assertEquals(0, cal.get(Calendar.SECOND));
        assertTrue(bootReceiverState() != PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        assertEquals("Wake up", AlarmTable.getInstance(mApp).find(1).getTitle());
        assertEquals(2, AlarmTable.getInstance(mApp).find(1).getButtons().size());

        // Scheduling id 1 again replaces the row and its alarm, leaving one row with hour 8 and
        // one pending alarm rather than two.
        schedule(JsSide.alarmConfig(1, 8, 15, 20));
        assertEquals(1, AlarmTable.getInstance(mApp).findList().size());
        assertEquals(8, AlarmTable.getInstance(mApp).find(1).getHour());
        assertEquals(1, mAlarms.getScheduledAlarms().size());
    }

    @Test
    public void listAndDeleteKeepTheBootReceiverWhileAlarmsExist() {
        schedule(JsSide.alarmConfig(1, 7, 30, 20));
        schedule(JsSide.alarmConfig(2, 21, 0, 20));
        List<Object[]> answers = new ArrayList<>();

        // The list arrives as index 1 of the callback: the first row is id 1 and the second has
        // hour 21.
        mManager.getScheduledAlarms(args -> answers.add(args));
        ReadableArray alarms = (ReadableArray) answers.get(0)[1];
        assertEquals(2, alarms.size());
        assertEquals(1, alarms.getMap(0).getInt("id"));
        assertEquals(21, alarms.getMap(1).getInt("hour"));

        // Deleting id 1 answers once, removes the row and cancels its alarm, leaving only the
        // 21:00 alarm.
        mManager.deleteAlarm(1, args -> answers.add(args));
        assertEquals(2, answers.size());
        assertNull(AlarmTable.getInstance(mApp).find(1));
        assertEquals(1, mAlarms.getScheduledAlarms().size());
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(mAlarms.getScheduledAlarms().get(0).getAlarmClockInfo().getTriggerTime());
        assertEquals(21, cal.get(Calendar.HOUR_OF_DAY));
        assertTrue(bootReceiverState() != PackageManager.COMPONENT_ENABLED_STATE_DISABLED);

        // Removing the last alarm disables the boot receiver. Scheduling again sets it explicitly
        // to ENABLED, not DEFAULT.
        mManager.deleteAlarm(2, args -> answers.add(args));
        assertTrue(mAlarms.getScheduledAlarms().isEmpty());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiverState());

        schedule(JsSide.alarmConfig(3, 6, 0, 20));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootReceiverState());
    }

    @Test
    public void vibrateNowVibratesForFiveSecondsAndConstantsNameTheButtons() {
        ShadowVibrator vibrator = shadowOf(mApp.getSystemService(Vibrator.class));

        // The pattern {0, 800, 800} with repeat index 0 loops from the start; the vibration stops
        // after 5000 ms.
        mManager.vibrateNow();
        assertTrue(vibrator.isVibrating());
        assertArrayEquals(new long[] { 0, 800, 800 }, vibrator.getPattern());
        assertEquals(0, vibrator.getRepeat());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
        assertTrue(vibrator.isVibrating());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFalse(vibrator.isVibrating());

        // Exposes the button type strings that JS puts in a button's "type" field.
        Map<String, Object> constants = mManager.getConstants();
        assertEquals("ALARM_ACTION_OPEN_APP", constants.get("BUTTON_TYPE_OPEN_APP"));
        assertEquals("ALARM_ACTION_DISMISS", constants.get("BUTTON_TYPE_DISMISS"));
    }
}
