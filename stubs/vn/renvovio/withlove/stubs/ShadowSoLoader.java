package vn.renvovio.withlove.stubs;

import android.content.Context;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for React Native's native library loader (com.facebook.soloader.SoLoader) under
 * Robolectric: React Native's .so files are built for Android only, and Robolectric gives no native
 * library folder, so init and loadLibrary load nothing. Code that then calls into a native method
 * fails as it would with a missing library.
 */
@Implements(SoLoader.class)
public class ShadowSoLoader {

    @Implementation
    public static void init(Context context, boolean nativeExopackage) {
    }

    @Implementation
    public static void init(Context context, int flags) {
    }

    /**
     * Always false, where SoLoader throws for a missing library.
     */
    @Implementation
    public static boolean loadLibrary(String shortName) {
        return false;
    }

    @Implementation
    public static boolean loadLibrary(String shortName, int loadFlags) {
        return false;
    }
}
