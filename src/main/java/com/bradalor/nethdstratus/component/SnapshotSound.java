package com.bradalor.nethdstratus.component;

import android.content.Context;
import android.media.MediaPlayer;

import com.bradalor.nethdstratus.R;

/**
 * The shutter sound of a snapshot; one per capture, its player released when the sound ends.
 */
public class SnapshotSound {

    private Context mContext;

    public SnapshotSound(Context context) {
        mContext = context;
    }

    /**
     * Each call makes its own player, so overlapping captures play at once. The completion
     * listener is the only place that player is released.
     */
    public void playSound() {
        // create() gives null when the sound cannot be prepared.
        MediaPlayer player = MediaPlayer.create(mContext, R.raw.paizhao);
        if (player == null) {
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
    }
}
