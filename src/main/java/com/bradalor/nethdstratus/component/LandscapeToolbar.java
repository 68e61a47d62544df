/*
 * Sends each listed button's click to one LandControlbarClickListener, wired once in
 * onFinishInflate, and reports every touch that reaches the bar to a TouchLandscapeListener before
 * normal dispatch. Touches the buttons do not consume drag the bar by translation. The first move
 * past the touch slop expands it, growing every padding by EXTEND_SPACE pixels, and lifting or
 * cancelling shrinks it back.
 */
package com.bradalor.nethdstratus.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.LinearLayout;

import com.bradalor.nethdstratus.R;
import com.bradalor.nethdstratus.realplay.TouchLandscapeListener;

/**
 * The live view's control bar in landscape: capture, PTZ, quality, talk, alarm and delete buttons,
 * with the PTZ and quality bars above them. Any touch keeps it shown; dragging its background moves
 * it, and it is raised (expanded) while dragged.
 */
public class LandscapeToolbar extends LinearLayout {

    /**
     * Pixels added to each side's padding when expanded and removed when collapsed; it is applied
     * as a delta, so it must never be applied twice in the same direction.
     */
    private static final int EXTEND_SPACE = 14;

    /**
     * Each id must exist in the inflated layout, because onFinishInflate calls setOnClickListener
     * directly on each findViewById result.
     */
    private static final int[] BUTTON_IDS = { R.id.landscape_liveview_capture_button,
            R.id.landscape_liveview_ptz_button, R.id.landscape_liveview_quality_button,
            R.id.landscape_liveview_voicetalk_button, R.id.landscape_liveview_alarm_button,
            R.id.landscape_liveview_delete_button, R.id.landscape_liveview_ptz_bar_back,
            R.id.landscape_liveview_quality_back_button };

    private static final int[] SUB_BAR_IDS = { R.id.landscape_liveview_ptz_control_bar,
            R.id.landscape_liveview_ptz_subcontrol_bar, R.id.landscape_liveview_quality_control_bar };

    public interface LandControlbarClickListener {
        void landControlbarClick(View v);
    }

    private LandControlbarClickListener mClickListener;
    private TouchLandscapeListener mTouchLandscapeListener;
    private boolean mIsControlBarExpanded = false;
    private final int mTouchSlop;
    private float mLastX, mLastY;

    public LandscapeToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mClickListener != null) {
                    mClickListener.landControlbarClick(v);
                }
            }
        };
        for (int id : BUTTON_IDS) {
            findViewById(id).setOnClickListener(click);
        }
    }

    public void setOnControlbarClickListener(LandControlbarClickListener l) {
        mClickListener = l;
    }

    public void setOnTouchLandscapeControlbarListener(TouchLandscapeListener l) {
        mTouchLandscapeListener = l;
    }

    public Button getVoiceTalkButton() {
        return (Button) findViewById(R.id.landscape_liveview_voicetalk_button);
    }

    public Button getAlarmButton() {
        return (Button) findViewById(R.id.landscape_liveview_alarm_button);
    }

    /** Shows the bar with its main buttons, closing the PTZ and quality bars above them. */
    public void showControlbar() {
        setVisibility(View.VISIBLE);
        for (int id : SUB_BAR_IDS) {
            findViewById(id).setVisibility(View.GONE);
        }
    }

    public boolean isControlBarExpanded() {
        return mIsControlBarExpanded;
    }

    public void expandedControl(boolean isExpanded) {
        // This guard keeps the padding balanced: a repeated call with the same state does nothing,
        // so padding only moves by +14 and then back by -14.
        if (isExpanded != mIsControlBarExpanded) {
            mIsControlBarExpanded = isExpanded;
            int d = isExpanded ? EXTEND_SPACE : -EXTEND_SPACE;
            setPadding(getPaddingLeft() + d, getPaddingTop() + d, getPaddingRight() + d, getPaddingBottom() + d);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Called for every event, moves included, before any child sees it.
        if (mTouchLandscapeListener != null) {
            mTouchLandscapeListener.onTouchLandscape();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because translating the view shifts its local
                // origin, which would make getX() drift during the drag.
                mLastX = event.getRawX();
                mLastY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - mLastX;
                float dy = event.getRawY() - mLastY;
                // Once expanded, every move counts, so the drag continues smoothly. Before that,
                // an 8 px wiggle with a 16 px slop leaves the bar still.
                if (mIsControlBarExpanded || Math.hypot(dx, dy) > mTouchSlop) {
                    expandedControl(true);
                    setTranslationX(getTranslationX() + dx);
                    setTranslationY(getTranslationY() + dy);
                    // Resetting the last point makes each move add only its own delta to the
                    // translation.
                    mLastX = event.getRawX();
                    mLastY = event.getRawY();
                }
                break;
            default:
                // Up, cancel and any other action collapse the bar; returning true keeps the rest
                // of the gesture coming here.
                expandedControl(false);
                break;
        }
        return true;
    }
}
