/*
 * Sends native events to JavaScript through the device event emitter. Each event is wrapped as a
 * map holding an "appState" string and the payload under "data". Delivery goes through the static
 * instance that the constructor records. Until that instance exists, one event is held in
 * sPendingEvent and emitted when JavaScript calls loadPendingEvents.
 */
package vn.renvovio.withlove.event;

import android.content.Context;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import javax.annotation.Nonnull;

import vn.renvovio.withlove.alarm.PendingEventModel;

public class RNEventManager extends ReactContextBaseJavaModule {

    public static final String EVENT_ON_ALARM_RECEIVED = "onAlarmReceived";

    /**
     * The most recently constructed module is the one that emits events.
     */
    private static RNEventManager sInstance;
    /**
     * Only one event is held: a second event sent before a module exists replaces the first.
     */
    private static PendingEventModel sPendingEvent;

    public RNEventManager(Context context, final ReactApplicationContext reactContext) {
        super(reactContext);
        sInstance = this;
    }

    @ReactMethod
    public void loadPendingEvents() {
        if (sPendingEvent != null) {
            // sInstance is set by this point, so the call emits directly and the slot is then
            // cleared, which prevents a repeat on a later call.
            sendEventWithData(sPendingEvent.getEventName(), sPendingEvent.getDataWithAppState());
            sPendingEvent = null;
        }
    }

    @Override
    public @Nonnull
    String getName() {
        return "RNEventManager";
    }

    public static void sendEvent(String eventName, String appState, WritableMap data) {
        WritableMap dataWithAppState = Arguments.createMap();
        dataWithAppState.putString("appState", appState);
        dataWithAppState.putMap("data", data);
        sendEventWithData(eventName, dataWithAppState);
    }

    // without a module instance yet, the event is kept until loadPendingEvents is called
    private static void sendEventWithData(String eventName, WritableMap dataWithAppState) {
        if (sInstance == null) {
            sPendingEvent = new PendingEventModel(eventName, dataWithAppState);
        } else {
            sInstance.getReactApplicationContext()
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, dataWithAppState);
        }
    }
}
