/*
 * Supplies React Native's host for the app: the anonymous DefaultReactNativeHost names "index" as
 * the JS entry module, enables developer support only in debug builds, and takes the
 * new-architecture and Hermes switches from BuildConfig. onCreate sets up SoLoader after the base
 * Application has started, so native libraries can be loaded later.
 */
package vn.renvovio.withlove;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;

import org.devio.rn.splashscreen.SplashScreenReactPackage;

import java.util.Arrays;
import java.util.List;

/**
 * Creates React Native's host with the core packages, the splash screen's (JS hides the splash
 * through it) and this app's own CustomReactPackage.
 */
public class MainApplication extends Application implements ReactApplication {

    /**
     * Built once with the Application, and getReactNativeHost returns this same instance to every
     * caller.
     */
    private final ReactNativeHost mReactNativeHost = new DefaultReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            return BuildConfig.DEBUG;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.<ReactPackage>asList(
                    new MainReactPackage(),
                    new SplashScreenReactPackage(),
                    new CustomReactPackage(MainApplication.this)
            );
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }

        @Override
        protected boolean isNewArchEnabled() {
            return BuildConfig.IS_NEW_ARCHITECTURE_ENABLED;
        }

        @Override
        protected Boolean isHermesEnabled() {
            return BuildConfig.IS_HERMES_ENABLED;
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The false argument tells SoLoader that native libraries are not delivered as an
        // exopackage.
        SoLoader.init(this, false);
    }
}
