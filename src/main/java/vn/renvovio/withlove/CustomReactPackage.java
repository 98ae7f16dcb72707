/*
 * Registers the app's native pieces with React Native: one view manager for the diary background
 * and three native modules. The Context given at construction is kept and passed, together with
 * the React context, into each module when React asks for the module list.
 */
package vn.renvovio.withlove;

import android.content.Context;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import vn.renvovio.withlove.alarm.RNAlarmManager;
import vn.renvovio.withlove.event.RNEventManager;

public class CustomReactPackage implements ReactPackage {

    /**
     * Held from the constructor and shared by all three modules built below.
     */
    private Context mContext;

    public CustomReactPackage(Context context) {
        mContext = context;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Arrays.<ViewManager>asList(
                new RNDiaryBackgroundManager()
        );
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new RenvovioNative(mContext, reactContext));
        modules.add(new RNEventManager(mContext, reactContext));
        modules.add(new RNAlarmManager(mContext, reactContext));
        return modules;
    }

}
