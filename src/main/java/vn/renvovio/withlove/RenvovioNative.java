/*
 * Native module exposed to JavaScript as "RenvovioNative", supplying build constants, startup
 * time, the stored referrer, keyboard mode, the debug server setting and on-demand font loading.
 * Fonts are resolved in order: bundled asset, file in the cache fonts directory, then a download
 * into that file, with successful loads recorded in a per-instance map so later calls return at
 * once. Font callbacks get no arguments on success and a message string on failure.
 */
package vn.renvovio.withlove;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.views.text.ReactFontManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

public class RenvovioNative extends ReactContextBaseJavaModule {

    private final static String TAG = "RenvovioNative";

    /**
     * Keyed by font name; only true is ever stored, and entries are never removed.
     */
    private HashMap<String, Boolean> mLoadedFontMap;
    private Context mContext;
    /**
     * Startup time in milliseconds, written by MainActivity's constructor.
     */
    public static long sStartUpAt;

    public RenvovioNative(Context context, ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = context;
        mLoadedFontMap = new HashMap<>();
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public Map<String, Object> getConstants() {
        HashMap<String, Object> constants = new HashMap<>();
        constants.put("IS_GLOBAL_APP", BuildConfig.IS_GLOBAL_APP);
        constants.put("IS_PREGNANCY_APP", BuildConfig.IS_PREGNANCY_APP);
        // Fixed for this build flavor.
        constants.put("COUNTRY_CODE", "VN");
        return constants;
    }

    @ReactMethod
    public void setDebugServer(String ip) {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = defaultPrefs.edit();
        // Same key MainActivity seeds on first setup; each call replaces the value.
        editor.putString("debug_http_host", ip);
        editor.apply();
    }

    @ReactMethod
    public void setSoftInputMode(final int mode) {
        final Activity activity = getCurrentActivity();
        if (activity != null) {
            // Window changes must run on the UI thread; the call is dropped when no activity is
            // attached.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.getWindow().setSoftInputMode(mode);
                }
            });
        }
    }

    @ReactMethod
    public void getStartUpAt(Callback callback) {
        // Sent as a decimal string rather than a number.
        callback.invoke(String.valueOf(sStartUpAt));
    }

    // Uses the bundled asset font if present; otherwise loads the cached file,
    // downloading it first when it is not cached yet.
    @ReactMethod
    public void loadFont(final String fontName, final String fontUrl, final Callback callback) {
        // A null or empty name or URL fails at once with the formatted message.
        if ((fontName == null) || (fontName.length() == 0) ||
                (fontUrl == null) || (fontUrl.length() == 0)) {
            callback.invoke(String.format("Can't load font '%s' from '%s'", fontName, fontUrl));
            return;
        }
        // Already loaded names return success without touching assets, cache or network.
        if (mLoadedFontMap.containsKey(fontName) && mLoadedFontMap.get(fontName)) {
            callback.invoke();
            return;
        }
        // The extension is everything after the URL's last dot, e.g. ".../Lora.ttf" gives "ttf";
        // with no dot, lastIndexOf returns -1 and the whole URL becomes the extension.
        int indexExtension = fontUrl.lastIndexOf(".");
        final String fileExtension = fontUrl.substring(indexExtension + 1);
        AssetManager assets = mContext.getResources().getAssets();
        InputStream inputStream = null;
        try {
            // Only whether the asset opens is checked; the stream is closed in finally, and no
            // typeface is registered here, just the map entry.
            inputStream = assets.open("fonts/" + fontName + "." + fileExtension);
            mLoadedFontMap.put(fontName, true);
            callback.invoke();
        } catch (IOException ioe) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Null when the name would resolve outside the cache fonts directory.
            final String localFilePath = getLocalFontFilePath(fontName, fileExtension);
            if (localFilePath == null) {
                callback.invoke(String.format("Can't load font '%s' from '%s'", fontName, fontUrl));
                return;
            }
            File fontFile = new File(localFilePath);
            if (fontFile.exists()) {
                loadLocalFont(fontName, localFilePath, callback);
            } else {
                // The wrapper ignores downloadFont's arguments and always calls loadLocalFont,
                // whose outcome is what reaches the JavaScript callback.
                downloadFont(fontName, fontUrl, localFilePath, new Callback() {
                    @Override
                    public void invoke(Object... args) {
                        loadLocalFont(fontName, localFilePath, callback);
                    }
                });
            }
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @ReactMethod
    public void deleteFont(final String fontName, final String fileExtension) {
        // Uses the same path rule as loadFont; a null path or a missing file means nothing is
        // deleted.
        String localFilePath = getLocalFontFilePath(fontName, fileExtension);
        if (localFilePath == null) {
            return;
        }
        File toDelete = new File(localFilePath);
        // mLoadedFontMap keeps its entry, so the font stays registered in this process.
        toDelete.delete();
    }

    @ReactMethod
    public void canSharePhotoViaFacebook() {
    }

    @ReactMethod
    public void getInviterUserRefCode(Callback callback) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Null when no referrer was stored.
        String referrer = prefs.getString(ReferrerReceiver.KEY_REFERRER, null);
        callback.invoke(referrer);
    }

    /**
     * Creates the cache fonts directory if needed and builds cacheDir/fonts/<name>.<ext>. The
     * canonical-path prefix check returns null for names such as "../x" that resolve outside that
     * directory, and also when canonicalization fails.
     */
    private String getLocalFontFilePath(final String fontName, final String fileExtension) {
        File fontDir = new File(mContext.getCacheDir(), "fonts");
        if (!fontDir.exists()) {
            fontDir.mkdirs();
        }
        String localFilePath = mContext.getCacheDir() + "/fonts/" + fontName + "." + fileExtension;
        try {
            String basePath = fontDir.getCanonicalPath() + File.separator;
            if (!new File(localFilePath).getCanonicalPath().startsWith(basePath)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return localFilePath;
    }

    private void downloadFont(final String fontName, final String fontUrl,
                              final String localFilePath, final Callback callback) {
        try {
            URL url = new URL(fontUrl);
            URLConnection connection = url.openConnection();
            connection.connect();
            InputStream input = new BufferedInputStream(url.openStream(),
                    8192);
            OutputStream output = new FileOutputStream(localFilePath);
            // Copies in 1 KB chunks until read returns -1.
            byte data[] = new byte[1024];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
            output.flush();
            output.close();
            input.close();
            // Success is reported only after the file is fully written and both streams are
            // closed.
            callback.invoke();
        } catch (FileNotFoundException fne) {
            callback.invoke(fne.getMessage());
        } catch (IOException ioe) {
            // A partial file would pass as cached on later calls.
            new File(localFilePath).delete();
            callback.invoke(ioe.getMessage());
        } catch (Exception e) {
            callback.invoke(e.getMessage());
        }
    }

    private void loadLocalFont(final String fontName, final String localFilePath, final Callback callback) {
        try {
            Typeface typeFace = Typeface.createFromFile(localFilePath);
            // Registered for the NORMAL style only, under the same name JavaScript passes; any
            // exception from creating or registering the typeface comes back as its message.
            ReactFontManager.getInstance().setTypeface(fontName, Typeface.NORMAL, typeFace);
            mLoadedFontMap.put(fontName, true);
            callback.invoke();
        } catch (Exception e) {
            callback.invoke(e.getMessage());
        }
    }
}
