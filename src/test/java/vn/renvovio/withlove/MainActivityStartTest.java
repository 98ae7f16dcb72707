/*
 * Starts MainActivity from the launcher intent that the package manager resolves, so the manifest
 * and MainApplication are both exercised. It then checks which modules and views the host's
 * CustomReactPackage provides, that the splash dialog is showing, and that the debug server host
 * preference is written only when it is unset.
 */
package vn.renvovio.withlove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The app starts as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    /**
     * Fails at once if the launcher intent does not resolve to MainActivity.
     */
    static MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void launchRunsThroughMainApplicationShowsSplashAndSeedsDebugHostOnce() {
        MainActivity activity = launch();

        Application app = activity.getApplication();
        assertTrue(app instanceof MainApplication);
        List<ReactPackage> packages = ((ReactApplication) app).getReactNativeHost()
                .getReactInstanceManager().getPackages();
        // Keeps the last CustomReactPackage found. If there is none, custom stays null and
        // createNativeModules below throws NullPointerException.
        CustomReactPackage custom = null;
        for (ReactPackage reactPackage : packages) {
            if (reactPackage instanceof CustomReactPackage) {
                custom = (CustomReactPackage) reactPackage;
            }
        }
        // A plain ReactApplicationContext is enough, because only the names of modules and view
        // managers are read.
        ReactApplicationContext reactContext = new ReactApplicationContext(app);
        List<String> names = new ArrayList<>();
        for (NativeModule module : custom.createNativeModules(reactContext)) {
            names.add(module.getName());
        }
        for (ViewManager manager : custom.createViewManagers(reactContext)) {
            names.add(manager.getName());
        }
        // Expects three native modules followed by one view manager, in the order the package
        // creates them.
        assertEquals(List.of("RenvovioNative", "RNEventManager", "RNAlarmManager", "RNDiaryBackground"),
                names);

        // The splash screen appears as a Dialog, the most recent one Robolectric recorded.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The first launch writes the default debug host. After the value is changed, a second
        // launch leaves it as it is.
        assertEquals("192.168.31.40:8081", prefs.getString("debug_http_host", null));
        prefs.edit().putString("debug_http_host", "localhost:8081").commit();
        launch();
        assertEquals("localhost:8081", prefs.getString("debug_http_host", null));
    }
}
