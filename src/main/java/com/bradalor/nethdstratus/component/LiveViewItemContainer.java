package com.bradalor.nethdstratus.component;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hikvision.netsdk.HCNetSDK;
import com.bradalor.nethdstratus.R;

/**
 * One window of the live (or playback) view: the bordered window layout with the surface, its
 * progress, refresh and flash views, the PTZ overlay with its arrows, and the info text below.
 */
public class LiveViewItemContainer extends FrameLayout {

    /** PTZPopFrame arrow positions 0..7 (up, down, left, right, left-up, left-down, right-up, right-down). */
    private static final int[] ARROW_IDS = { R.id.arrow_up, R.id.arrow_down, R.id.arrow_left, R.id.arrow_right,
            R.id.arrow_left_up, R.id.arrow_left_down, R.id.arrow_right_up, R.id.arrow_right_down };

    private int mWindowSerial = 0;
    private WindowLayout mWindowLayout;
    private FrameLayout mPlayWindowFrame;
    private CustomSurfaceView mSurfaceView;
    private ProgressBar mProgressBar;
    private ImageView mRefreshImageView;
    private ImageView mFlashImageView;
    private TextView mWindowInfoText;
    private PTZPopFrame mPTZControlFrame;
    private View mAllArrowFrame;
    /**
     * mArrows[i] holds the view for PTZPopFrame position i. The order of ARROW_IDS must follow the
     * ARROW_ constants there.
     */
    private View[] mArrows = new View[ARROW_IDS.length];
    private View mAddFocalFrame;
    private View mSubFocalFrame;

    public LiveViewItemContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Finds the sub-views; call once after inflation. */
    public void findSubViews() {
        // The WindowLayout must be the container's first child, or this cast fails.
        mWindowLayout = (WindowLayout) getChildAt(0);
        mPlayWindowFrame = (FrameLayout) findViewById(R.id.liveview_playwindow_frame);
        mSurfaceView = (CustomSurfaceView) findViewById(R.id.liveview_surfaceview);
        mProgressBar = (ProgressBar) findViewById(R.id.liveview_progressbar);
        mRefreshImageView = (ImageView) findViewById(R.id.liveview_refresh_imageview);
        mFlashImageView = (ImageView) findViewById(R.id.liveview_flash_imageview);
        mWindowInfoText = (TextView) findViewById(R.id.liveview_liveinfo_textview);
        mPTZControlFrame = (PTZPopFrame) findViewById(R.id.liveview_ptz_control_frame);
        mAllArrowFrame = findViewById(R.id.liveview_arrow_all_container);
        for (int i = 0; i < ARROW_IDS.length; i++) {
            // Arrows are looked up inside the arrow frame only.
            mArrows[i] = mAllArrowFrame.findViewById(ARROW_IDS[i]);
        }
        mAddFocalFrame = findViewById(R.id.arrow_add_frame);
        mSubFocalFrame = findViewById(R.id.arrow_sub_frame);
    }

    public void setWindowSerial(int serial) {
        mWindowSerial = serial;
    }

    public int getWindowSerial() {
        return mWindowSerial;
    }

    public WindowLayout getWindowLayout() {
        return mWindowLayout;
    }

    public CustomSurfaceView getSurfaceView() {
        return mSurfaceView;
    }

    public ProgressBar getProgressBar() {
        return mProgressBar;
    }

    public ImageView getRefreshImageView() {
        return mRefreshImageView;
    }

    public ImageView getFlashImageView() {
        return mFlashImageView;
    }

    public TextView getWindowInfoText() {
        return mWindowInfoText;
    }

    public PTZPopFrame getPTZControlFrame() {
        return mPTZControlFrame;
    }

    public View getAllArrowFrame() {
        return mAllArrowFrame;
    }

    /** An empty window shows the "add" look; a window with a channel assigned does not. */
    public void setHaveLiveChannel(boolean isHave) {
        // Black behind a window with a channel assigned, the "add" shape behind an empty one.
        mPlayWindowFrame.setBackgroundResource(isHave ? R.color.black : R.drawable.liveview_addbutton_bg_shape);
    }

    /**
     * Shows the arrow of a PTZ direction while it runs.
     *
     * @param stopFlag 0 = start, 1 = stop
     * @param position PTZPopFrame arrow position
     */
    public void showArrowAnimation(int stopFlag, int position) {
        // Positions out of range, -1 included, are ignored.
        if (position >= 0 && position < mArrows.length) {
            // Any stopFlag other than 0 counts as stop.
            animate(mArrows[position], stopFlag == 0);
        }
    }

    /**
     * Shows the zoom-in (11) or zoom-out (12) marks while the zoom runs.
     *
     * @param stopFlag 0 = start, 1 = stop
     */
    public void showFocalLengthAnimation(int stopFlag, int commandID) {
        // Any command other than HCNetSDK.ZOOM_IN animates the zoom-out frame.
        animate(commandID == HCNetSDK.ZOOM_IN ? mAddFocalFrame : mSubFocalFrame, stopFlag == 0);
    }

    private void animate(View v, boolean isStart) {
        v.setVisibility(isStart ? View.VISIBLE : View.INVISIBLE);
        Drawable d = v.getBackground();
        // A background that is not an AnimationDrawable is only shown or hidden.
        if (d instanceof AnimationDrawable) {
            if (isStart) {
                ((AnimationDrawable) d).start();
            } else {
                ((AnimationDrawable) d).stop();
            }
        }
    }

    /** The bordered window inside the container; it is marked when the window is selected. */
    public static class WindowLayout extends LinearLayout {

        public WindowLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public boolean isWindowSelected() {
            // The selection is kept in the view's selected state, so state-list drawables follow
            // it as well.
            return isSelected();
        }

        public void setWindowSelected(boolean isSelected) {
            setSelected(isSelected);
            // Unselected windows get a transparent background.
            setBackgroundColor(isSelected ? getResources().getColor(R.color.window_selected_color) : Color.TRANSPARENT);
        }
    }
}
