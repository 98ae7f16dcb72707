package vn.renvovio.withlove;

import android.app.Application;
import android.content.Intent;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start example: launches the app under Robolectric as Android's launcher does, through the
 * manifest's launcher intent, and prints what came up. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, launcher).setup();

        System.out.println("application: " + app.getClass().getName());
        for (ReactPackage reactPackage : ((ReactApplication) app).getReactNativeHost()
                .getReactInstanceManager().getPackages()) {
            System.out.println("react package: " + reactPackage.getClass().getName());
        }
        System.out.println("launched: " + launcher.getComponent().getClassName());
        System.out.println("splash showing: " + ShadowDialog.getLatestDialog().isShowing());
        System.out.println("activity state: " + controller.get().getLifecycle().getCurrentState()
                + ", app state " + MainActivity.getAppState());
    }
}
