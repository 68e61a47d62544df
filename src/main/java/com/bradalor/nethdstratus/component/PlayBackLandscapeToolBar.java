/*
 * Implements the landscape playback toolbar, which the user can drag around the screen and tap on
 * its three action buttons. onTouchEvent consumes every touch. A down records the raw start point
 * and the button under the finger, then schedules a LongPressRunnable. A move past TOUCH_SLOP
 * turns the gesture into a drag, which enlarges the bar through expandedControl and shifts the
 * view through its RelativeLayout margins. An up either shrinks the bar again or, when there was
 * no drag or long press, passes the tapped button to the LandControlbarClickListener. findViews
 * and both listener setters must run before touches arrive.
 */
package com.bradalor.nethdstratus.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bradalor.nethdstratus.R;
import com.bradalor.nethdstratus.global.GlobalApplication;
import com.bradalor.nethdstratus.realplay.TouchLandscapeListener;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 回看时，横屏播放时控制条的布局
 *
 */
public class PlayBackLandscapeToolBar extends LinearLayout {
    @SuppressWarnings("unused")
    private static final String TAG = "PlayBackLandscapeToolBar";

    /** 移动最小距离，超过该距离则不为click */
    private static final int TOUCH_SLOP = 10;

    /** 移动超出宽、高 */
    private int mOffSpace = 0;

    /** 长按时间，超过该长按时间为长按时间 */
    private static final int LONG_CLICK_TIME = 500; // ms

    /** 控制条扩展 */
    private static final int EXTEND_SPACE = 28;

    /** 控制条center的按钮集合 */
    private ArrayList<ImageButton> mControlChildList = new ArrayList<ImageButton>();
    /**
     * Time-bar frame, resized together with mControlBar when the bar expands or collapses.
     */
    private FrameLayout mFrameLayout;
    /**
     * Expansion happens only while this is shown, and findPressedButton finds nothing while it is
     * hidden.
     */
    private LinearLayout mControlBar;

    private TouchLandscapeListener mTouchLandscapeListener;

    /**
     * Counts downs whose long-press check has not run yet, so that only the check for the latest
     * pending down can reach zero and act.
     */
    private int mTouchCount = 0;
    /** 是否长按控制条 */
    private boolean mIsCancleLongTouch = false;
    /** 是否为点击ControlBar */
    private boolean mClickMode = true;
    /**
     * Button under the finger at the latest down, or null; it is reassigned on every down.
     */
    private ImageButton mClickImageButton;
    /**
     * Raw point of the last down or accepted move; it advances only when a move passes TOUCH_SLOP,
     * so small moves add up until their total exceeds it.
     */
    private int mLastX, mLastY;

    /** 三个按钮，展开后的ControlBar */
    private ImageButton mPausePlayButton;
    private ImageButton mShotPictureButton;
    private ImageButton mDeleteButton;

    private LandscapeToolbar.LandControlbarClickListener mLandControlbarListener;

    /** ControlBar 是否展开 */
    private boolean mIsControlBarExpanded = false;

    /**
     * Keeps the first positive measured width; later layouts, including those after expansion,
     * leave it unchanged.
     */
    private int mLandScapeWidth = 0;

    public PlayBackLandscapeToolBar(Context context) {
        super(context);
    }

    public PlayBackLandscapeToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** 重新确定控制条 */
    public void findViews() {
        // Clearing first keeps exactly three buttons in the list when findViews runs more than
        // once.
        mControlChildList.clear();

        mControlBar = (LinearLayout) findViewById(R.id.playback_landscape_toolbar_layout);
        mPausePlayButton = (ImageButton) findViewById(R.id.playback_landscape_pause_play_button);
        mShotPictureButton = (ImageButton) findViewById(R.id.playback_landscape_capture_button);
        mDeleteButton = (ImageButton) findViewById(R.id.playback_landscape_delete_all_button);
        mFrameLayout = (FrameLayout) findViewById(R.id.playback_landscape_timebar_frame);

        mControlChildList.add(mPausePlayButton);
        mControlChildList.add(mShotPictureButton);
        mControlChildList.add(mDeleteButton);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Shrinks the bar if it was left expanded; otherwise the call does nothing and touches no
        // child view.
        expandedControl(false);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // A zero measurement leaves this at 0, so the next layout tries again.
        if (mLandScapeWidth <= 0)
        {
            mLandScapeWidth = getMeasuredWidth();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Runs before the action is checked, so the listener hears every down, move, up and
        // cancel.
        mTouchLandscapeListener.onTouchLandscape();

        int viewWidth = GlobalApplication.getInstance().getScreenWidth();
        int viewHeight = GlobalApplication.getInstance().getScreenHeight();

        // On tablets the status bar height is subtracted, so the bar cannot be dragged below the
        // usable height.
        if (GlobalApplication.getInstance().isTablet()) {
            viewHeight -= GlobalApplication.getInstance().getStatusBarHeight();
        }

        int mTouchLeft, mTouchTop, mTouchRight, mTouchBottom;
        final int action = event.getAction();
        int x, y;
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            mClickMode = true;
            mIsCancleLongTouch = false;
            mTouchCount++;

            mLastX = (int)event.getRawX();
            mLastY = (int)event.getRawY();

            // A down outside the buttons leaves this null, so the matching up sends no click.
            mClickImageButton = findPressedButton(event);
            if (mClickImageButton != null) {
                int vID = mClickImageButton.getId();
                setActionButtonStatus(vID, action);
            }

            // 如果按下时间超过LONG_CLICK_TIME后，现在还没松开,则判断为长按
            this.postDelayed(new LongPressRunnable(), LONG_CLICK_TIME);
            break;

        case MotionEvent.ACTION_MOVE:
            x = (int) event.getRawX();
            y = (int) event.getRawY();

            // 计算移动的距离
            int offX = x - mLastX, offY = y - mLastY;

            // 容错校正
            // 以当前的移动量移动View
            mTouchLeft = getLeft() + offX;
            // The new bounds are clamped to the screen plus mOffSpace, and each clamp recomputes
            // the opposite edge so the size is kept: with screen width 1920, left 1600, width 300
            // and offX 50, right 1950 becomes 1920 and left becomes 1620.
            mTouchTop = getTop() + offY;
            mTouchRight = getRight() + offX;
            mTouchBottom = getBottom() + offY;

            if (mTouchLeft < -mOffSpace) {
                mTouchLeft = -mOffSpace;
                mTouchRight = mTouchLeft + getWidth();
            }
            if (mTouchRight > viewWidth + mOffSpace) {
                mTouchRight = viewWidth + mOffSpace;
                mTouchLeft = mTouchRight - getWidth();
            }
            if (mTouchTop < -mOffSpace) {
                mTouchTop = -mOffSpace;
                mTouchBottom = mTouchTop + getHeight();
            }

            if (mTouchBottom > viewHeight + mOffSpace) {
                mTouchBottom = viewHeight + mOffSpace;
                mTouchTop = mTouchBottom - getHeight();
            }

            // Moves within TOUCH_SLOP leave the view in place, and the gesture can still end as a
            // click.
            if (isCanMove(offX,offY)) {
                cancleAction();
                mIsCancleLongTouch = true;
                // Only the first accepted move of a gesture expands the bar; clearing mClickMode
                // makes the up shrink the bar instead of clicking.
                if (mClickMode) {
                    mClickMode = false;
                    expandedControl(true); // 展开视图
                }

                mLastX = x;
                mLastY = y;
                // The cast requires a RelativeLayout parent; only the left and top margins are
                // set, and the right and bottom edges follow from the size.
                RelativeLayout.LayoutParams ps = (RelativeLayout.LayoutParams) getLayoutParams();
                ps.leftMargin = mTouchLeft;
                ps.topMargin = mTouchTop;
                setLayoutParams(ps); // 更新要显示控件的位置
                requestLayout();
            }
            break;

        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            // Set first so that a long-press check still pending from this gesture does nothing.
            mIsCancleLongTouch = true;
            // A drag or long press has cleared mClickMode, so the bar shrinks; a tap fires only if
            // the down landed on a button.
            if (!mClickMode) {
                // 收缩视图
                expandedControl(false);
            } else {
                if (mClickImageButton != null) {
                    clickAction(mClickImageButton);
                    playSoundEffect(SoundEffectConstants.CLICK);
                }
            }
            cancleAction();
            break;

        default:
            break;
        }
        // Returning true for every event keeps the following moves and the up coming to this view.
        return true;
    }

    /**
     * 展开视图
     *
     * @param isExpended
     *            是否展开
     */
    private void expandedControl(boolean isExpended) {
        // Expanding adds EXTEND_SPACE to the width and half of it to the height, and raises the
        // top margin by a quarter: +28, +14 and 7 up. Collapsing takes the same amounts off the
        // current measured size, but only while the flag says the bar is expanded.
        if (isExpended) {
            if (mControlBar.isShown()) {
                setControlBarExpanded(true);
                // The unqualified LayoutParams is LinearLayout.LayoutParams, so both children need
                // LinearLayout parents.
                LayoutParams params = (LayoutParams) mControlBar.getLayoutParams();
                params.topMargin -= EXTEND_SPACE / 4;
                params.width = mControlBar.getMeasuredWidth() + EXTEND_SPACE;
                params.height = mControlBar.getMeasuredHeight() + EXTEND_SPACE / 2;
                mControlBar.setLayoutParams(params);
                mControlBar.requestLayout();

                params = (LayoutParams) mFrameLayout.getLayoutParams();
                params.width = mFrameLayout.getMeasuredWidth() + EXTEND_SPACE;
                params.height = mFrameLayout.getMeasuredHeight() + EXTEND_SPACE / 2;
                mFrameLayout.setLayoutParams(params);
                mFrameLayout.requestLayout();
            }
        } else {
            if (isControlBarExpanded()) {
                setControlBarExpanded(false);
                LayoutParams params = (LayoutParams) mControlBar.getLayoutParams();
                params.topMargin += EXTEND_SPACE / 4;
                params.width = mControlBar.getMeasuredWidth() - EXTEND_SPACE;
                params.height = mControlBar.getMeasuredHeight() - EXTEND_SPACE / 2;
                mControlBar.setLayoutParams(params);
                mControlBar.requestLayout();

                params = (LayoutParams) mFrameLayout.getLayoutParams();
                params.width = mFrameLayout.getMeasuredWidth() - EXTEND_SPACE;
                params.height = mFrameLayout.getMeasuredHeight() - EXTEND_SPACE / 2;
                mFrameLayout.setLayoutParams(params);
                mFrameLayout.requestLayout();
            }
        }
    }

    private boolean isCanMove(int dx,int dy) {
        // Uses the straight-line distance: dx 6, dy 8 gives exactly 10, which is not a move, while
        // dx 8, dy 8 gives about 11.3, which is.
        return (Math.sqrt(dx*dx+dy*dy) > TOUCH_SLOP);
    }

    private ImageButton findPressedButton(MotionEvent event) {
        // Raw coordinates are tested against each button's getLocationInWindow bounds. The test is
        // strict, so a point on an edge matches nothing, and the first match in list order wins.
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();

        if (mControlBar.isShown()) {
            Iterator<ImageButton> iterator = mControlChildList.iterator();
            while (iterator.hasNext()) {
                ImageButton child = iterator.next();
                int[] localtion = new int[2];

                child.getLocationInWindow(localtion);
                if (x > localtion[0] && x < localtion[0] + child.getWidth() && y > localtion[1]
                        && y < localtion[1] + child.getHeight()) {
                    return child;
                }
            }
        }

        return null;
    }

    /**
     * 设置点击效果
     *
     * @param viewID
     *            点击的控件ID
     * @param action
     *            动作
     */
    private void setActionButtonStatus(int viewID, int action) {
        // A down presses only the button whose id matches; an up or cancel releases all three, and
        // any other action or id does nothing.
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            switch (viewID) {
            case R.id.playback_landscape_pause_play_button:
                mPausePlayButton.setPressed(true);
                break;

            case R.id.playback_landscape_capture_button:
                mShotPictureButton.setPressed(true);
                break;

            case R.id.playback_landscape_delete_all_button:
                mDeleteButton.setPressed(true);
                break;

            default:
                break;
            }
            break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            cancleAction();
            break;

        default:
            break;
        }
    }

    /**
     * Releases all three buttons rather than only the pressed one, so none stays highlighted.
     */
    private void cancleAction() {
        mPausePlayButton.setPressed(false);
        mShotPictureButton.setPressed(false);
        mDeleteButton.setPressed(false);
    }

    private void clickAction(ImageButton v) {
        int id = v.getId();

        // All three ids go to the same callback with the view itself, so the listener tells them
        // apart by id.
        switch (id) {
        case R.id.playback_landscape_pause_play_button:
        case R.id.playback_landscape_capture_button:
        case R.id.playback_landscape_delete_all_button:
            mLandControlbarListener.landControlbarClick(v);
            break;

        default:
            break;
        }
    }

    public ImageButton getPausePlayButton() {
        return mPausePlayButton;
    }

    public ImageButton getShotPictureButton() {
        return mShotPictureButton;
    }

    public ImageButton getDeleteButton() {
        return mDeleteButton;
    }

    public void setOnTouchLandscapeControlBarListener(TouchLandscapeListener touchListener) {
        mTouchLandscapeListener = touchListener;
    }

    public void setOnLandControlbarListener(LandscapeToolbar.LandControlbarClickListener l) {
        mLandControlbarListener = l;
    }

    /**
     * 设置ControlBar展开状态
     *
     * @param isControlBarExpanded
     *            是否展开
     */
    public void setControlBarExpanded(boolean isControlBarExpanded) {
        // Only records the flag; sizes change only in expandedControl, which reads the flag before
        // collapsing.
        mIsControlBarExpanded = isControlBarExpanded;
    }

    /**
     * 返回ControlBar是否处于展开状态
     */
    public boolean isControlBarExpanded() {
        return mIsControlBarExpanded;
    }

    public int getLandscapeWidth() {
        return mLandScapeWidth;
    }

    private class LongPressRunnable implements Runnable {
        @Override
        public void run() {
            // With two downs 200 ms apart, the first check leaves the count at 1 and does nothing;
            // the second reaches 0 and acts if the finger is still down and has not dragged.
            mTouchCount--;
            if (mTouchCount <= 0 && !mIsCancleLongTouch && mClickMode) {
                mClickMode = false;
                post(new Runnable() {

                    @Override
                    public void run() {
                        // Pressed states are cleared first so the long-pressed button does not
                        // stay highlighted after the bar expands.
                        cancleAction();
                        // the finger may have lifted or dragged since; its up found nothing to collapse
                        if (!mIsCancleLongTouch) {
                            expandedControl(true);
                        }
                    }
                });
            }
        }
    }
}
