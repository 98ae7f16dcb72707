/*
 * Describes one alarm as it moves through the app: it is built from a React Native map, stored as
 * Gson JSON by AlarmTable, carried as a Serializable extra in notification intents, and turned
 * back into a map for events sent to JavaScript. Stored rows depend on the SerializedName keys as
 * their JSON field names.
 */
package vn.renvovio.withlove.alarm;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

import vn.renvovio.withlove.utils.ReadableMapUtils;

public class AlarmModel implements Serializable {
    @SerializedName("id")
    private int id;

    @SerializedName("type")
    private String type;

    @SerializedName("hour")
    private int hour;

    @SerializedName("minute")
    private int minute;

    @SerializedName("soundDuration")
    private int soundDuration;

    @SerializedName("title")
    private String title;

    @SerializedName("body")
    private String body;

    @SerializedName("url")
    private String url;

    @SerializedName("buttons")
    private ArrayList<AlarmButtonModel> buttons;

    @SerializedName("enabled")
    private boolean enabled;

    /**
     * Absent keys fall back to -1 for id, hour and minute, null for strings,
     * AlarmSound.DEFAULT_SOUND_DURATION for the sound duration and false for enabled. So -1 marks
     * an unset id, hour or minute.
     */
    AlarmModel(ReadableMap alarmObject) {
        this.id = ReadableMapUtils.tryGetInt(alarmObject, "id", -1);
        this.type = ReadableMapUtils.tryGetString(alarmObject, "type", null);
        this.hour = ReadableMapUtils.tryGetInt(alarmObject, "hour", -1);
        this.minute = ReadableMapUtils.tryGetInt(alarmObject, "minute", -1);
        this.soundDuration = ReadableMapUtils.tryGetInt(alarmObject, "soundDuration", AlarmSound.DEFAULT_SOUND_DURATION);
        this.title = ReadableMapUtils.tryGetString(alarmObject, "title", null);
        this.body = ReadableMapUtils.tryGetString(alarmObject, "body", null);
        this.url = ReadableMapUtils.tryGetString(alarmObject, "url", null);
        this.buttons = new ArrayList<>();

        // Null entries are skipped, so the list may hold fewer buttons than the array. Without a
        // buttons key the list stays empty rather than null.
        if(alarmObject.hasKey("buttons")) {
            ReadableArray buttonArray = alarmObject.getArray("buttons");
            if(buttonArray != null) {
                for(int i = 0; i < buttonArray.size(); i++) {
                    ReadableMap buttonObject = buttonArray.getMap(i);
                    if(buttonObject != null) {
                        this.buttons.add(new AlarmButtonModel(buttonObject));
                    }
                }
            }
        }

        this.enabled = ReadableMapUtils.tryGetBoolean(alarmObject, "enabled", false);
    }

    public int getId() {
        return id;
    }

    /**
     * After parsing the JSON, AlarmTable overwrites id and enabled with the row's columns, so the
     * columns take precedence over the values inside the stored JSON.
     */
    public void setId(int id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public int getSoundDuration() {
        return soundDuration;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getUrl() {
        return url;
    }

    public ArrayList<AlarmButtonModel> getButtons() {
        return buttons;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Only id, type, hour, minute, soundDuration, url and enabled are sent; title, body and
     * buttons are left out of the map.
     */
    public WritableMap toWritableMap() {
        WritableMap jsObject = Arguments.createMap();
        jsObject.putInt("id", id);
        jsObject.putString("type", type);
        jsObject.putInt("hour", hour);
        jsObject.putInt("minute", minute);
        jsObject.putInt("soundDuration", soundDuration);
        jsObject.putString("url", url);
        jsObject.putBoolean("enabled", enabled);
        return jsObject;
    }
}
