/*
 * Reads a typed value from a React Native ReadableMap, and returns the caller's default when the
 * key is absent.
 */
package vn.renvovio.withlove.utils;

import com.facebook.react.bridge.ReadableMap;

public class ReadableMapUtils {

    public static int tryGetInt(ReadableMap dict, String key, int defaultValue) {
        return dict.hasKey(key) ? dict.getInt(key) : defaultValue;
    }

    public static String tryGetString(ReadableMap dict, String key, String defaultValue) {
        return dict.hasKey(key) ? dict.getString(key) : defaultValue;
    }

    public static boolean tryGetBoolean(ReadableMap dict, String key, boolean defaultValue) {
        return dict.hasKey(key) ? dict.getBoolean(key) : defaultValue;
    }
}
