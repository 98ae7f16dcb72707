package vn.renvovio.withlove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import vn.renvovio.withlove.alarm.AlarmSound;
import vn.renvovio.withlove.alarm.AlarmTable;
import vn.renvovio.withlove.event.RNEventManager;

/**
 * Plays the app's JavaScript in tests: a React context whose device event emitter records every
 * emit(name, data), holding the native modules that CustomReactPackage creates for it.
 */
public class JsSide extends ReactApplicationContext {

    /** Each emitted event as {name, data}, in order. */
    public final List<Object[]> events = new ArrayList<>();
    /**
     * The same modules the app would get, each bound to this context.
     */
    private final List<NativeModule> mModules;

    public JsSide(Context context) {
        super(context);
        // Handing the package this context makes every module's emit land in events.
        mModules = new CustomReactPackage(context).createNativeModules(this);
    }

    @Override
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        // Every JS module request gets this recorder. Only RCTDeviceEventEmitter works; cast()
        // throws ClassCastException for any other interface.
        DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
                (name, data) -> events.add(new Object[] { name, data });
        return jsInterface.cast(emitter);
    }

    /**
     * Returns the first module of the type, and fails the test if none exists.
     */
    public <T extends NativeModule> T module(Class<T> type) {
        for (NativeModule module : mModules) {
            if (type.isInstance(module)) {
                return type.cast(module);
            }
        }
        throw new AssertionError("no module " + type);
    }

    /** An enabled alarm's config as JS hands it to RNAlarmManager.scheduleAlarm. */
    public static JavaOnlyMap alarmConfig(int id, int hour, int minute, int soundDuration,
                                          Object... buttons) {
        // Always enabled. With no buttons, an empty array is sent.
        return JavaOnlyMap.of("id", id, "hour", hour, "minute", minute,
                "title", "Wake up", "body", "Time to write", "url", "renvovio://diary",
                "soundDuration", soundDuration, "enabled", true,
                "buttons", JavaOnlyArray.of(buttons));
    }

    /** Checks an enabled alarm made by alarmConfig as it reaches JS. */
    public static void assertAlarm(ReadableMap alarm, int id, int hour, int minute, int soundDuration) {
        assertEquals(id, alarm.getInt("id"));
        assertEquals(hour, alarm.getInt("hour"));
        assertEquals(minute, alarm.getInt("minute"));
        assertEquals(soundDuration, alarm.getInt("soundDuration"));
        assertEquals("renvovio://diary", alarm.getString("url"));
        assertTrue(alarm.getBoolean("enabled"));
    }

    /**
     * Clears the process-wide state that outlives a Robolectric test, as a new process starts:
     * the event module and its pending event, the alarm table and sound, the activity's state.
     */
    public static void newProcess() throws ReflectiveOperationException {
        // Fields are found by name, so renaming any of them makes this throw NoSuchFieldException
        // and every test's setUp fail.
        setStatic(RNEventManager.class, "sInstance", null);
        setStatic(RNEventManager.class, "sPendingEvent", null);
        setStatic(AlarmTable.class, "sInstance", null);
        setStatic(AlarmSound.class, "sInstance", null);
        // Tests start with the app inactive until an activity resumes.
        setStatic(MainActivity.class, "sIsActive", false);
    }

    private static void setStatic(Class<?> type, String name, Object value)
            throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        // Needed to write fields that are not public.
        field.setAccessible(true);
        field.set(null, value);
    }
}
