/*
 * Plays sound effects in two ways: a short one-shot sound through a SoundPool built for each call
 * and released after a delay, or a MediaPlayer returned to the caller, who keeps it and hands it
 * to stopSE to stop and release it.
 */
package net.lordavia.ge_puzzle_eng.util.sound;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;

public class SEUtils {
    private static SoundPool soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
    private static SoundPool soundPoolLoop = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);

    /**
     * Builds a fresh pool for each call, so calls share no pool. On API 21 and up it is tagged as
     * game sonification audio; below that it uses the music stream.
     */
    public static void playSE(Context context, int resId) {
        final SoundPool soundPool;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(10)
                    .setAudioAttributes(audioAttributes)
                    .build();
        } else {
            soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        }

        int soundId = soundPool.load(context, resId, 0);

        // Play once loaded, then release the pool shortly after
        soundPool.setOnLoadCompleteListener((sp, id, sts) -> {
            sp.play(soundId, 0.60f, 0.60f, 0, 0, 1.0f);
            // The 2000 ms delay lets the sound play before release frees the pool and its sample.
            new Handler().postDelayed(() -> sp.release(), 2000L);
        });
    }

    /**
     * An opt of -1 loops the sound until it is stopped; any other value plays it once.
     */
    public static MediaPlayer playSE(Context context, int resId, int opt) {
        MediaPlayer mp = MediaPlayer.create(context, resId);

        if(opt == -1){
            mp.setLooping(true);
        }else{
            mp.setLooping(false);
        }
        mp.start();

        return mp;
    }

    /**
     * Stops and resets the player while it is playing, then releases it in any case.
     */
    public static void stopSE(MediaPlayer mp) {
        if (mp.isPlaying()) {
            mp.stop();
            mp.reset();
        }
        mp.release();
    }
}
