/*
 * Every event goes first to the ScaleGestureDetector and then to a one-finger drag tracker. A
 * second pointer switches to pinch mode for the rest of the gesture and stops any running
 * direction. A drag sends a start only when its sector changes, and stopArrow sends one stop for
 * the last direction sent and then clears it. Zoom is reported in steps: the scale is accumulated
 * and reset after each step.
 */
package com.bradalor.nethdstratus.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.bradalor.nethdstratus.realplay.TouchLandscapeListener;

/**
 * Touch overlay on a playing window while PTZ is open: a drag becomes one of eight directions
 * (start at once, stop delayed on release), a pinch becomes zoom in or out.
 */
public class PTZPopFrame extends FrameLayout {

    /**
     * These position codes are the same 0..7 that LiveViewItemContainer uses to index its arrow
     * views.
     */
    public static final int ARROW_UP = 0;
    public static final int ARROW_DOWN = 1;
    public static final int ARROW_LEFT = 2;
    public static final int ARROW_RIGHT = 3;
    public static final int ARROW_LEFT_UP = 4;
    public static final int ARROW_LEFT_DOWN = 5;
    public static final int ARROW_RIGHT_UP = 6;
    public static final int ARROW_RIGHT_DOWN = 7;

    /** Speed of the direction commands. */
    public static final int PTZ_SPEED = 4;
    /** Pinch scale that counts as one zoom step. */
    private static final float ZOOM_STEP = 1.2f;

    private OnArrowActionListener mArrowListener;
    private OnZoomActionListener mZoomListener;
    private TouchLandscapeListener mTouchLandscapeListener;
    private ScaleGestureDetector mScaleDetector;
    private float mDownX;
    private float mDownY;
    private int mCurPosition = -1;
    private boolean mIsPinching = false;
    /**
     * Scale accumulated since the pinch began or since the last zoom step.
     */
    private float mScale = 1f;
    private int mTouchSlop;

    public PTZPopFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                mScale = 1f;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                mScale *= detector.getScaleFactor();
                // Factors of 1.1 and then 1.1 give 1.21, which passes 1.2, so one zoom-in fires;
                // falling below 1/1.2 ≈ 0.833 fires a zoom-out.
                if ((mScale > ZOOM_STEP || mScale < 1 / ZOOM_STEP) && mZoomListener != null) {
                    mZoomListener.onZoomAction(mScale > 1);
                    mScale = 1f;
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mTouchLandscapeListener != null) {
            mTouchLandscapeListener.onTouchLandscape();
        }
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                // Each new gesture starts outside pinch mode.
                mIsPinching = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mIsPinching = true;
                stopArrow();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - mDownX;
                float dy = event.getY() - mDownY;
                // The direction is measured from the down point, not from the previous move, so
                // the whole drag vector picks the sector.
                if (!mIsPinching && Math.hypot(dx, dy) > mTouchSlop) {
                    int position = getPosition(dx, dy);
                    // Moves within the same sector send nothing; only a change of sector sends a
                    // start, with stop flag 0 and no delay.
                    if (position != mCurPosition) {
                        mCurPosition = position;
                        if (mArrowListener != null) {
                            mArrowListener.onArrawAction(position, PTZ_SPEED, 0, false);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopArrow();
                break;
            default:
                break;
        }
        return true;
    }

    /** On release the stop goes out delayed. */
    private void stopArrow() {
        if (mCurPosition >= 0 && mArrowListener != null) {
            // Stop flag 1 with a delay requested, sent for the last direction that was started.
            mArrowListener.onArrawAction(mCurPosition, PTZ_SPEED, 1, true);
        }
        mCurPosition = -1;
    }

    /** The drag direction in eight 45-degree sectors. */
    private static int getPosition(float dx, float dy) {
        // Screen y grows downward, so dy is negated to get an angle where up is 90 degrees.
        double angle = Math.toDegrees(Math.atan2(-dy, dx));
        // Adding 22.5 centres each 45-degree sector on its direction, and adding 360 keeps the
        // value positive. A drag right and up at 60 degrees gives (60+22.5)/45 = 1.83, sector 1,
        // right-up. Straight down at -90 gives 292.5/45 = 6.5, sector 6, down.
        int sector = (int) Math.floor((angle + 22.5 + 360) % 360 / 45);
        final int[] positions = { ARROW_RIGHT, ARROW_RIGHT_UP, ARROW_UP, ARROW_LEFT_UP, ARROW_LEFT, ARROW_LEFT_DOWN,
                ARROW_DOWN, ARROW_RIGHT_DOWN };
        return positions[sector];
    }

    public void setOnArrowActionListener(OnArrowActionListener l) {
        mArrowListener = l;
    }

    public void setOnZoomActionListener(OnZoomActionListener l) {
        mZoomListener = l;
    }

    public void setTouchLandscapeListener(TouchLandscapeListener l) {
        mTouchLandscapeListener = l;
    }

    public interface OnArrowActionListener {
        void onArrawAction(int iPosition, int iSpeed, int iStopFlag, boolean isNeedDelay);
    }

    public interface OnZoomActionListener {
        void onZoomAction(boolean isAdd);
    }
}
