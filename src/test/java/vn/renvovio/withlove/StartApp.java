package vn.renvovio.withlove;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start example: launches the app under Robolectric as Android's launcher does, through the
 * manifest's launcher intent, and prints what came up. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainActivity activity = MainActivityStartTest.launch();
        Application app = activity.getApplication();

        System.out.println("application: " + app.getClass().getName());
        // Fails with a ClassCastException if the application isn't a ReactApplication.
        for (ReactPackage reactPackage : ((ReactApplication) app).getReactNativeHost()
                .getReactInstanceManager().getPackages()) {
            System.out.println("react package: " + reactPackage.getClass().getName());
        }
        System.out.println("launched: " + activity.getClass().getName());
        // getLatestDialog gives null when no dialog was shown, so this throws if the splash never
        // appeared.
        System.out.println("splash showing: " + ShadowDialog.getLatestDialog().isShowing());
        System.out.println("activity state: " + activity.getLifecycle().getCurrentState()
                + ", app state " + MainActivity.getAppState());
    }
}
