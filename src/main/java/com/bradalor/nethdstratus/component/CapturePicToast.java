/*
 * Plays capture feedback in one call: show() starts a 300 ms ShotPicTranslateAnimation of the
 * given flash view against the live view group, plays the snapshot sound, and shows the frame,
 * whose hide is posted on the caller's handler.
 */
package com.bradalor.nethdstratus.component;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

/**
 * What a taken snapshot shows, in live view and in playback: the flash over its window, the
 * shutter sound and the "captured" note for a while.
 */
public class CapturePicToast {

    /**
     * Milliseconds the frame stays visible after the latest show().
     */
    private static final int CAPTURE_TOAST_TIME = 2000;

    private final Context mContext;
    private final LiveViewGroup mLiveViewGroup;
    private final View mCapturePicToastFrame;
    private final Handler mHandler;

    private final Runnable mHideCaptureToast = new Runnable() {
        @Override
        public void run() {
            mCapturePicToastFrame.setVisibility(View.GONE);
        }
    };

    public CapturePicToast(Context context, LiveViewGroup liveViewGroup, View capturePicToastFrame, Handler handler) {
        mContext = context;
        mLiveViewGroup = liveViewGroup;
        mCapturePicToastFrame = capturePicToastFrame;
        mHandler = handler;
    }

    public void show(ImageView flash) {
        flash.setVisibility(View.VISIBLE);
        ShotPicTranslateAnimation animation = new ShotPicTranslateAnimation(flash, mLiveViewGroup);
        animation.setDuration(300);
        flash.startAnimation(animation);
        new SnapshotSound(mContext).playSound();

        mCapturePicToastFrame.setVisibility(View.VISIBLE);
        // Cancelling the pending hide first means rapid captures keep the frame up until 2000 ms
        // after the last one, instead of it hiding early.
        mHandler.removeCallbacks(mHideCaptureToast);
        mHandler.postDelayed(mHideCaptureToast, CAPTURE_TOAST_TIME);
    }
}
