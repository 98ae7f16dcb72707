/*
 * Plays a looping alarm tone with repeating vibration through one shared instance. Both stop
 * either on demand or after a timed delay. start calls stop first, so only one player and one
 * pending timeout exist at a time.
 */
package vn.renvovio.withlove.alarm;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Vibrator;

import vn.renvovio.withlove.R;

public class AlarmSound {
    public static final int DEFAULT_SOUND_DURATION = 30; // seconds

    private static AlarmSound sInstance;
    private MediaPlayer mPlayer;
    private boolean mShouldVibrate;
    private Handler mStopHandler;

    public static AlarmSound getInstance(Context context) {
        if(sInstance == null) {
            sInstance = new AlarmSound(context);
        }

        return sInstance;
    }

    private AlarmSound(Context context) {

    }

    public void start(final Context context, int soundDuration) {
        stop(context);

        // Duration is clamped to 1..120 seconds: 0 or a negative value becomes 30, and 300 becomes
        // 120, which gives a 120000 ms delay below.
        if(soundDuration <= 0) {
            soundDuration = DEFAULT_SOUND_DURATION;
        }

        if(soundDuration > 120) {
            soundDuration = 120;
        }

        mPlayer = MediaPlayer.create(context, R.raw.alarm_littleidea);
        mPlayer.setLooping(true);
        mPlayer.start();

        mShouldVibrate = true;
        startVibration(context);

        // Handler binds to the calling thread's looper; stop() cancels this delayed stop, so it
        // never ends a newer alarm.
        mStopHandler = new Handler();
        mStopHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AlarmSound.this.stop(context);
            }
        }, soundDuration * 1000);
    }

    private void startVibration(Context context) {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // No delay, vibrate 800 ms, pause 800 ms; repeat index 0 loops this pattern until stop
        // cancels the vibrator.
        long[] pattern = { 0, 800, 800 };
        v.vibrate(pattern, 0);
    }

    /**
     * Can be called with nothing playing: the null checks skip the handler and player, and the
     * vibrator is cancelled regardless.
     */
    public void stop(Context context) {
        if(mStopHandler != null) {
            mStopHandler.removeCallbacksAndMessages(null);
        }

        if(mPlayer != null) {
            mPlayer.stop();
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }

        mShouldVibrate = false;

        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        v.cancel();
    }
}
