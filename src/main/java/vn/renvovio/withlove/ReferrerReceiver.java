package vn.renvovio.withlove;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * Stores the install referrer that the store broadcasts after install, where
 * RenvovioNative.getInviterUserRefCode reads it.
 */
public class ReferrerReceiver extends BroadcastReceiver {

    public static final String KEY_REFERRER = "referrer";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra yields null, and storing null clears any referrer saved before.
        String referrer = intent.getStringExtra("referrer");
        // apply writes in the background, so onReceive returns without waiting for the disk.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(KEY_REFERRER, referrer)
                .apply();
    }
}
