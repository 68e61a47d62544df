package com.bradalor.nethdstratus.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * The surface a window's player draws into; it knows the decoder port and whether a stream plays.
 */
public class CustomSurfaceView extends SurfaceView {

    /**
     * Both fields are volatile so a value set on one thread is seen by reads on another thread
     * without locking.
     */
    private volatile int mPort = -1;
    private volatile boolean mIsPlaying = false;

    public CustomSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPort(int port) {
        mPort = port;
    }

    public void setIsPlaying(boolean isPlaying) {
        mIsPlaying = isPlaying;
    }
}
