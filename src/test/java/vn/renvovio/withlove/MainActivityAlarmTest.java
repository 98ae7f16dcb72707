/*
 * Checks how MainActivity passes an alarm carried in its intent on to JS through RNEventManager in
 * three situations: launched before any React context exists, given a new intent while running,
 * and recreated. Any JsSide made during a test plays JS, and its events list shows what reached
 * it. The tests also check the static app state set by resume and pause, and that a configuration
 * change is sent out as a broadcast.
 */
package vn.renvovio.withlove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Vibrator;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import vn.renvovio.withlove.alarm.AlarmTable;
import vn.renvovio.withlove.alarm.RNAlarmManager;
import vn.renvovio.withlove.event.RNEventManager;

/** MainActivity hands alarms to JS, keeps the app state and re-broadcasts configuration. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityAlarmTest {

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        JsSide.newProcess();
        mApp = RuntimeEnvironment.getApplication();
    }

    /** An intent carrying alarm 5, stored as JS would store it. */
    private Intent alarmIntent() {
        // Schedules alarm 5 through the module so it is stored in AlarmTable. The stored model is
        // then attached under EXTRA_ALARM, the same extra the notification's Open button uses.
        JavaOnlyMap config = JsSide.alarmConfig(5, 6, 45, 10,
                JavaOnlyMap.of("type", "ALARM_ACTION_OPEN_APP", "text", "Open"));
        new JsSide(mApp).module(RNAlarmManager.class).scheduleAlarm(config, args -> { });
        Intent intent = new Intent(mApp, MainActivity.class);
        intent.putExtra(MainActivity.EXTRA_ALARM, AlarmTable.getInstance(mApp).find(5));
        return intent;
    }

    private static void assertAlarmEvent(Object[] event, String appState) {
        assertEquals("onAlarmReceived", event[0]);
        ReadableMap payload = (ReadableMap) event[1];
        assertEquals(appState, payload.getString("appState"));
        ReadableMap data = payload.getMap("data");
        JsSide.assertAlarm(data, 5, 6, 45, 10);
        // Only the presence of "type" is checked; its value is not.
        assertTrue(data.hasKey("type"));
    }

    @Test
    public void launchAlarmWaitsForJsAndStopsTheSound() throws Exception {
        Intent intent = alarmIntent();
        // Clears the singletons after the intent is built, so no RNEventManager exists when the
        // activity starts; the intent still holds the model itself.
        JsSide.newProcess();
        Vibrator vibrator = mApp.getSystemService(Vibrator.class);
        // Starts a vibration so the test can see that launching with an alarm stops it.
        vibrator.vibrate(60000);

        Robolectric.buildActivity(MainActivity.class, intent).setup();
        assertFalse(shadowOf(vibrator).isVibrating());

        JsSide js = new JsSide(mApp);
        // A JsSide made after the launch receives nothing until loadPendingEvents, which emits the
        // waiting alarm exactly once, with appState "background".
        assertTrue(js.events.isEmpty());
        js.module(RNEventManager.class).loadPendingEvents();
        assertEquals(1, js.events.size());
        assertAlarmEvent(js.events.get(0), "background");
    }

    @Test
    public void newIntentWithAlarmReachesJsAtOnce() {
        Intent intent = alarmIntent();
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        JsSide js = new JsSide(mApp);

        // A new intent without EXTRA_ALARM emits nothing. The one carrying the alarm is emitted at
        // once with appState "active".
        controller.newIntent(new Intent(mApp, MainActivity.class));
        assertTrue(js.events.isEmpty());
        controller.newIntent(intent);
        assertEquals(1, js.events.size());
        assertAlarmEvent(js.events.get(0), "active");
    }

    @Test
    public void recreationDeliversTheAlarmAgainFromSavedState() {
        Intent intent = alarmIntent();
        // Made before the launch, so the module already exists and the launch event goes straight
        // to JS.
        JsSide js = new JsSide(mApp);
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, intent).setup();
        assertEquals(1, js.events.size());

        // After recreation the alarm is emitted a second time, now with appState "background".
        controller.recreate();
        assertEquals(2, js.events.size());
        assertAlarmEvent(js.events.get(1), "background");
    }

    @Test
    public void resumeAndPauseSetTheAppState() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(MainActivity.isActive());
        assertEquals("active", MainActivity.getAppState());

        // isActive and getAppState are static, so they reflect the last resume or pause;
        // newProcess resets sIsActive between tests.
        controller.pause();
        assertFalse(MainActivity.isActive());
        assertEquals("background", MainActivity.getAppState());
    }

    @Test
    public void configurationChangeIsBroadcast() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        Configuration config = new Configuration(mApp.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;

        controller.configurationChange(config);

        List<Intent> broadcasts = shadowOf(mApp).getBroadcastIntents();
        // The configuration broadcast is taken to be the last one sent; its Configuration travels
        // under "newConfig".
        Intent broadcast = broadcasts.get(broadcasts.size() - 1);
        assertEquals("onConfigurationChanged", broadcast.getAction());
        Configuration sent = broadcast.getParcelableExtra("newConfig");
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, sent.orientation);
    }
}
