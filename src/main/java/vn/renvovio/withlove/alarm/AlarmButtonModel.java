/*
 * Holds one notification button read from a JavaScript map. Its type becomes the broadcast action
 * that AlarmActionReceiver compares with the TYPE constants, and its text is the button label.
 * Gson stores both fields inside AlarmModel's JSON.
 */
package vn.renvovio.withlove.alarm;

import com.facebook.react.bridge.ReadableMap;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import vn.renvovio.withlove.utils.ReadableMapUtils;

public class AlarmButtonModel implements Serializable {
    public static String TYPE_OPEN_APP = "ALARM_ACTION_OPEN_APP";
    public static String TYPE_DISMISS = "ALARM_ACTION_DISMISS";
    public static String TYPE_SNOOZE = "ALARM_ACTION_SNOOZE";

    @SerializedName("type")
    private String type;

    @SerializedName("text")
    private String text;

    /**
     * A missing key leaves the field at the null default passed here.
     */
    AlarmButtonModel(ReadableMap buttonObject) {
        this.type = ReadableMapUtils.tryGetString(buttonObject, "type", null);
        this.text = ReadableMapUtils.tryGetString(buttonObject, "text", null);
    }

    public String getType() {
        return type;
    }

    public String getText() {
        return text;
    }
}
