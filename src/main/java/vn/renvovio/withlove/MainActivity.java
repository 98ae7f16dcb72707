/*
 * Hosts the React Native root component and delivers alarm payloads to JavaScript. An AlarmModel
 * found in restored state, the launching intent or a newly delivered intent is turned into a map
 * and passed to RNEventManager.sendEvent with the current app state, and the alarm sound is
 * stopped. onResume and onPause keep a static flag that other code reads through isActive and
 * getAppState. Construction also stamps the startup time that RenvovioNative reports.
 */
package vn.renvovio.withlove;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactActivityDelegate;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import org.devio.rn.splashscreen.SplashScreen;

import vn.renvovio.withlove.alarm.AlarmModel;
import vn.renvovio.withlove.alarm.AlarmSound;
import vn.renvovio.withlove.event.RNEventManager;

public class MainActivity extends ReactActivity {

    /**
     * Static so it can be read without an activity instance; true between onResume and onPause,
     * and false before the first resume.
     */
    private static boolean sIsActive;

    public MainActivity() {
        // Set in the constructor, the earliest point the activity exists; getStartUpAt hands this
        // value to JavaScript.
        RenvovioNative.sStartUpAt = System.currentTimeMillis();
    }

    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        // Must match the name the JavaScript side registers, or no component renders.
        return "renvovio";
    }

    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        return new DefaultReactActivityDelegate(
            this,
            getMainComponentName(),
            DefaultNewArchitectureEntryPoint.getFabricEnabled(),
            DefaultNewArchitectureEntryPoint.getConcurrentReactEnabled());
    }

    public static final String EXTRA_ALARM = "alarm";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Shown before super.onCreate so the splash covers React startup.
        SplashScreen.show(this);
        super.onCreate(savedInstanceState);

        // Only on API 20 and below is the security provider updated through Play services;
        // failures are only logged and startup continues.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
            try {
                ProviderInstaller.installIfNeeded(this);
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            }
        }

        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
        SharedPreferences.Editor editor = defaultPrefs.edit();
        // Defaults to true, so the block runs once per install until preferences are cleared; the
        // flag is written false in the same apply.
        boolean isFirstSetup = defaultPrefs.getBoolean("first_setup", true);
        if (isFirstSetup) {
            editor.putString("debug_http_host", "192.168.31.40:8081");
            editor.putBoolean("first_setup", false);
            editor.apply();
        }

        // A recreated activity reads the alarm stored by onSaveInstanceState; a fresh start reads
        // it from the launching intent instead.
        if (savedInstanceState != null) {
            Log.e("MainActivity", "savedInstanceState is NOT null");
            AlarmModel alarm = (AlarmModel) savedInstanceState.getSerializable(EXTRA_ALARM);
            if (alarm != null) {
                RNEventManager.sendEvent(RNEventManager.EVENT_ON_ALARM_RECEIVED, getAppState(), alarm.toWritableMap());
                AlarmSound.getInstance(this).stop(this);
            }
        } else {
            Log.e("MainActivity", "savedInstanceState is null");
            Intent intent = getIntent();
            if (intent != null) {
                AlarmModel alarm = (AlarmModel) intent.getSerializableExtra(EXTRA_ALARM);
                if (alarm != null) {
                    RNEventManager.sendEvent(RNEventManager.EVENT_ON_ALARM_RECEIVED, getAppState(), alarm.toWritableMap());
                    AlarmSound.getInstance(this).stop(this);
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back by onCreate on recreation.
        outState.putSerializable(EXTRA_ALARM, getIntent().getSerializableExtra(EXTRA_ALARM));
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents delivered to the already running activity carry alarms under the same extra key
        // and are handled the same way.
        AlarmModel alarm = (AlarmModel) intent.getSerializableExtra(EXTRA_ALARM);
        if (alarm != null) {
            RNEventManager.sendEvent(RNEventManager.EVENT_ON_ALARM_RECEIVED, getAppState(), alarm.toWritableMap());
            AlarmSound.getInstance(this).stop(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        sIsActive = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        sIsActive = false;
    }

    public static boolean isActive() {
        return sIsActive;
    }

    public static String getAppState() {
        // State string sent with alarm events; "background" also covers the time before the first
        // onResume.
        return sIsActive ? "active" : "background";
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Receivers match the literal action "onConfigurationChanged" and read the Configuration
        // from the "newConfig" extra.
        Intent intent = new Intent("onConfigurationChanged");
        intent.putExtra("newConfig", newConfig);
        this.sendBroadcast(intent);
    }

}
