/*
 * Pairs an event name with its data map; the constructor sets both fields and the getters read
 * them.
 */
package vn.renvovio.withlove.alarm;

import com.facebook.react.bridge.WritableMap;

public class PendingEventModel {
    String eventName;
    WritableMap dataWithAppState;

    public PendingEventModel(String eventName, WritableMap dataWithAppState) {
        this.eventName = eventName;
        this.dataWithAppState = dataWithAppState;
    }

    public String getEventName() {
        return eventName;
    }

    public WritableMap getDataWithAppState() {
        return dataWithAppState;
    }
}
