/*
 * Drives the live view's PTZ controls. The constructor looks up the portrait and landscape bar
 * buttons and the pop-panel views once, then wires them. Bar clicks toggle which pop section
 * (zoom, focus, iris, preset) is open, and hold and preset buttons become commands for the
 * listener set by setOnPTZActionListener. ptzAction and ptzPresetAction take a WindowStruct and
 * call its RealPlay; ptzAction records whether zoom, focus or iris starts succeeded and whether
 * auto scan runs. Each section has an open flag (setXxxOpen) kept apart from its views (showXxx),
 * so callers must update both.
 */
package com.bradalor.nethdstratus.realplay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.hikvision.netsdk.HCNetSDK;
import com.bradalor.nethdstratus.R;
import com.bradalor.nethdstratus.component.CustomToast;
import com.bradalor.nethdstratus.global.GlobalApplication;

/**
 * PTZ: the portrait and landscape PTZ bars (auto scan, zoom, focus, iris, preset) and the pop panel
 * of their +/- and preset buttons; commands go to the current window through the activity.
 */
public class PTZManager {
    private static final String TAG = "PTZManager";

    /**
     * Valid preset numbers run from 1 to 255 inclusive; onPresetClick rejects anything outside
     * with a toast.
     */
    private static final int MIN_PRESET = 1;
    private static final int MAX_PRESET = 255;
    /**
     * Fixed speed passed with every command that sendAction issues from a button.
     */
    private static final int BUTTON_SPEED = 4;
    /** PTZ command of each PTZPopFrame arrow position: up, down, left, right, left-up, left-down, right-up, right-down. */
    private static final int[] DIRECTION_COMMANDS = { HCNetSDK.TILT_UP, HCNetSDK.TILT_DOWN, HCNetSDK.PAN_LEFT,
            HCNetSDK.PAN_RIGHT, HCNetSDK.UP_LEFT, HCNetSDK.DOWN_LEFT, HCNetSDK.UP_RIGHT, HCNetSDK.DOWN_RIGHT };

    private Activity mActivity;
    /**
     * When null, sendAction and onPresetClick drop their commands without notice.
     */
    private OnPTZActionListener mListener;
    /**
     * Notified on every touch of the pop panel, the preset field, the preset buttons and the hold
     * buttons; null means nobody is told.
     */
    private TouchLandscapeListener mTouchLandscapeListener;

    private View mPortraitBar;
    private View mLandscapeBar;
    private View mLandscapeSubBar;
    /**
     * Each array holds the portrait button at index 0 and the landscape one at index 1, so
     * selection is always set on both together.
     */
    private View[] mAutoButtons;
    private View[] mZoomButtons;
    private View[] mFocusButtons;
    private View[] mApertureButtons;
    private View[] mPresetButtons;

    /**
     * Container of all pop sections: showSection makes it visible, and only hidePTZPopFrame hides
     * it.
     */
    private View mPopFrame;
    private View mPopPanel;
    private View mZoomFrame;
    private View mFocusFrame;
    private View mApertureFrame;
    private View mPresetFrame;
    private EditText mPresetEdit;

    private boolean mIsPTZOpen;
    private boolean mIsAutoOpen;
    private boolean mIsZoomOpen;
    private boolean mIsFocusOpen;
    private boolean mIsApertureOpen;
    private boolean mIsPresetPointOpen;
    /**
     * Set only by start commands (stop flag 0) in ptzAction, so each stays false until the first
     * start of its kind and then reflects the latest start.
     */
    private boolean mIsZoomOpenSucc;
    private boolean mIsFocusOpenSucc;
    private boolean mIsApertureOpenSucc;

    /**
     * Every id looked up in findViews must exist in the activity's content, because setListeners
     * calls methods on the found views.
     */
    public PTZManager(Activity activity) {
        mActivity = activity;
        findViews();
        setListeners();
    }

    private void findViews() {
        mPortraitBar = mActivity.findViewById(R.id.ptz_frame);
        mLandscapeBar = mActivity.findViewById(R.id.landscape_liveview_ptz_control_bar);
        mLandscapeSubBar = mActivity.findViewById(R.id.landscape_liveview_ptz_subcontrol_bar);
        mAutoButtons = pair(R.id.ptz_auto, R.id.landscape_liveview_ptz_auto);
        mZoomButtons = pair(R.id.ptz_focal_length, R.id.landscape_liveview_ptz_focal_length);
        mFocusButtons = pair(R.id.ptz_focus, R.id.landscape_liveview_ptz_focus);
        mApertureButtons = pair(R.id.ptz_aperture, R.id.landscape_liveview_ptz_aperture);
        mPresetButtons = pair(R.id.ptz_preset_point, R.id.landscape_liveview_ptz_preset_point);

        mPopFrame = mActivity.findViewById(R.id.ptz_pop_frame);
        mPopPanel = mActivity.findViewById(R.id.ptz_pop_panel);
        mZoomFrame = mActivity.findViewById(R.id.ptz_pop_focal_length_frame);
        mFocusFrame = mActivity.findViewById(R.id.ptz_pop_focus_frame);
        mApertureFrame = mActivity.findViewById(R.id.ptz_pop_aperture_frame);
        mPresetFrame = mActivity.findViewById(R.id.ptz_pop_preset_frame);
        mPresetEdit = (EditText) mActivity.findViewById(R.id.ptz_pop_preset_edit);
    }

    /**
     * Portrait view first, landscape view second; setSelected relies on no other order.
     */
    private View[] pair(int portraitId, int landscapeId) {
        return new View[] { mActivity.findViewById(portraitId), mActivity.findViewById(landscapeId) };
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setListeners() {
        // Returns false so the touch still reaches the view's own handling: clicks still fire and
        // the EditText still takes focus.
        View.OnTouchListener touchLandscape = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mTouchLandscapeListener != null) {
                    mTouchLandscapeListener.onTouchLandscape();
                }
                return false;
            }
        };
        // One listener serves all ten bar buttons; onBarButtonClick tells them apart by id.
        View.OnClickListener barClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBarButtonClick(v.getId());
            }
        };
        for (View[] buttons : new View[][] { mAutoButtons, mZoomButtons, mFocusButtons, mApertureButtons,
                mPresetButtons }) {
            for (View b : buttons) {
                b.setOnClickListener(barClick);
            }
        }
        mPopPanel.setOnTouchListener(touchLandscape);
        mPresetEdit.setOnTouchListener(touchLandscape);

        setHoldAction(R.id.ptz_pop_focal_length_add, HCNetSDK.ZOOM_IN);
        setHoldAction(R.id.ptz_pop_focal_length_subtract, HCNetSDK.ZOOM_OUT);
        setHoldAction(R.id.ptz_pop_focus_add, HCNetSDK.FOCUS_NEAR);
        setHoldAction(R.id.ptz_pop_focus_subtract, HCNetSDK.FOCUS_FAR);
        setHoldAction(R.id.ptz_pop_aperture_add, HCNetSDK.IRIS_OPEN);
        setHoldAction(R.id.ptz_pop_aperture_subtract, HCNetSDK.IRIS_CLOSE);

        // The set button sends SET_PRESET; the get button, the only other view given this
        // listener, sends GOTO_PRESET.
        View.OnClickListener presetClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPresetClick(v.getId() == R.id.ptz_pop_preset_set ? HCNetSDK.SET_PRESET : HCNetSDK.GOTO_PRESET);
            }
        };
        View get = mActivity.findViewById(R.id.ptz_pop_preset_get);
        View set = mActivity.findViewById(R.id.ptz_pop_preset_set);
        get.setOnClickListener(presetClick);
        set.setOnClickListener(presetClick);
        // Both buttons also get the landscape touch hook; since it returns false, their clicks
        // still fire.
        get.setOnTouchListener(touchLandscape);
        set.setOnTouchListener(touchLandscape);
    }

    /** Press sends the start, release the stop. */
    @SuppressLint("ClickableViewAccessibility")
    private void setHoldAction(int viewId, final int commandId) {
        // Replaces any earlier touch listener on the view, so each hold button has exactly this
        // one.
        mActivity.findViewById(viewId).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mTouchLandscapeListener != null) {
                    mTouchLandscapeListener.onTouchLandscape();
                }
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    v.setPressed(true);
                    // A running auto scan is stopped before the manual command starts.
                    if (mIsAutoOpen) {
                        doCloseAuto();
                    }
                    // Stop flag 0 means start and 1 means stop, matching isStart in ptzAction.
                    sendAction(commandId, 0);
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    v.setPressed(false);
                    sendAction(commandId, 1);
                }
                // Consuming every event keeps the gesture, so the UP or CANCEL that sends the stop
                // always arrives here.
                return true;
            }
        });
    }

    private void sendAction(int commandId, int stopFlag) {
        if (mListener != null) {
            mListener.onPTZAction(commandId, stopFlag, BUTTON_SPEED);
        }
    }

    /**
     * Starting auto scan only sends the command; mIsAutoOpen turns true later, in ptzAction, once
     * the result is known. The other branches flip their flag and sync the views, and opening one
     * section leaves the others as they are. The final else covers the two preset buttons.
     */
    private void onBarButtonClick(int id) {
        if (id == R.id.ptz_auto || id == R.id.landscape_liveview_ptz_auto) {
            if (mIsAutoOpen) {
                doCloseAuto();
            } else {
                sendAction(HCNetSDK.PAN_AUTO, 0);
            }
        } else if (id == R.id.ptz_focal_length || id == R.id.landscape_liveview_ptz_focal_length) {
            setZoomOpen(!mIsZoomOpen);
            showZoom(mIsZoomOpen);
        } else if (id == R.id.ptz_focus || id == R.id.landscape_liveview_ptz_focus) {
            setFocusOpen(!mIsFocusOpen);
            showFocus(mIsFocusOpen);
        } else if (id == R.id.ptz_aperture || id == R.id.landscape_liveview_ptz_aperture) {
            setApertureOpen(!mIsApertureOpen);
            showAperture(mIsApertureOpen);
        } else {
            setPresetPointOpen(!mIsPresetPointOpen);
            showPresetPoint(mIsPresetPointOpen);
        }
        // Hides the whole pop frame once no section is open. For example, with only zoom open,
        // clicking zoom again clears mIsZoomOpen, hides the zoom section, and then hides the
        // frame.
        if (!(mIsZoomOpen || mIsFocusOpen || mIsApertureOpen || mIsPresetPointOpen)) {
            hidePTZPopFrame();
        }
    }

    private void onPresetClick(int commandId) {
        // Starts at -1, so empty or non-numeric input fails the range check below and shows the
        // toast.
        int index = -1;
        try {
            // The text is trimmed first, so " 12 " gives 12; "0" or "256" parse but are then
            // rejected.
            index = Integer.parseInt(mPresetEdit.getText().toString().trim());
        } catch (NumberFormatException e) {
            Log.i(TAG, "preset number not a number");
        }
        if (index < MIN_PRESET || index > MAX_PRESET) {
            CustomToast.makeText(mActivity, R.string.ptz_preset_range, Toast.LENGTH_SHORT).show();
            return;
        }
        if (mListener != null) {
            mListener.onPTZPresetAction(commandId, index);
        }
    }

    /** The PTZ command of an arrow position. */
    public static int getActionIdByPosition(int iPosition) {
        // iPosition must be 0 to 7, in the order of DIRECTION_COMMANDS; any other value throws
        // ArrayIndexOutOfBoundsException.
        return DIRECTION_COMMANDS[iPosition];
    }

    /**
     * Sends a PTZ command to the window and notes whether a zoom, focus, iris or auto-scan start succeeded.
     */
    public void ptzAction(int iCommandID, int iStopFlag, int iSpeed, WindowStruct w) {
        // The command is sent for every id; the switch below only records state for the ones the
        // UI tracks.
        boolean succ = w.getRealPlay().PTZControl(iCommandID, iStopFlag, iSpeed);
        Log.i(TAG, "PTZ " + iCommandID + " stop " + iStopFlag + " speed " + iSpeed + " : " + succ);
        boolean isStart = (0 == iStopFlag);
        switch (iCommandID) {
            case HCNetSDK.ZOOM_IN:
            case HCNetSDK.ZOOM_OUT:
                // Stop results are ignored, so the flag reports whether the latest start worked.
                if (isStart) {
                    mIsZoomOpenSucc = succ;
                }
                break;
            case HCNetSDK.FOCUS_NEAR:
            case HCNetSDK.FOCUS_FAR:
                if (isStart) {
                    mIsFocusOpenSucc = succ;
                }
                break;
            case HCNetSDK.IRIS_OPEN:
            case HCNetSDK.IRIS_CLOSE:
                if (isStart) {
                    mIsApertureOpenSucc = succ;
                }
                break;
            case HCNetSDK.PAN_AUTO:
                // Auto scan counts as open only after a successful start; a stop, or a failed
                // start, clears it, and the bar buttons' selection follows.
                setAutoOpen(isStart && succ);
                showAutoButton(mIsAutoOpen);
                break;
            default:
                break;
        }
    }

    public void ptzPresetAction(int iCommandID, int index, WindowStruct w) {
        // The preset result is only logged, not stored or shown.
        boolean succ = w.getRealPlay().PTZSetPreset(iCommandID, index);
        Log.i(TAG, "PTZ preset " + iCommandID + " index " + index + " : " + succ);
    }

    public void setOnPTZActionListener(OnPTZActionListener l) {
        mListener = l;
    }

    public void setTouchLandscapeListener(TouchLandscapeListener l) {
        mTouchLandscapeListener = l;
    }

    public boolean isZoomOpenSucc() {
        return mIsZoomOpenSucc;
    }

    public boolean isFoucsOpenSucc() {
        return mIsFocusOpenSucc;
    }

    public boolean isApertureOpenSucc() {
        return mIsApertureOpenSucc;
    }

    public boolean isAutoOpen() {
        return mIsAutoOpen;
    }

    public void setAutoOpen(boolean open) {
        mIsAutoOpen = open;
    }

    /** Stops the auto scan. */
    public void doCloseAuto() {
        // The flag and selection are cleared at once, without waiting for the stop's result; when
        // ptzAction handles the stop it sets false again.
        sendAction(HCNetSDK.PAN_AUTO, 1);
        setAutoOpen(false);
        showAutoButton(false);
    }

    public void showAutoButton(boolean selected) {
        setSelected(mAutoButtons, selected);
    }

    public boolean isPTZOpen() {
        return mIsPTZOpen;
    }

    public void openPTZ() {
        mIsPTZOpen = true;
        // Orientation comes from the application, and only one layout's bars is shown: portrait,
        // or both landscape bars.
        boolean isLandscape = GlobalApplication.getInstance().isLandScape();
        mPortraitBar.setVisibility(isLandscape ? View.GONE : View.VISIBLE);
        mLandscapeBar.setVisibility(isLandscape ? View.VISIBLE : View.GONE);
        mLandscapeSubBar.setVisibility(isLandscape ? View.VISIBLE : View.GONE);
    }

    /**
     * Clears all four section flags and views and the pop frame; auto scan is left running.
     */
    public void closePTZ() {
        mIsPTZOpen = false;
        mPortraitBar.setVisibility(View.GONE);
        mLandscapeBar.setVisibility(View.GONE);
        mLandscapeSubBar.setVisibility(View.GONE);
        setZoomOpen(false);
        setFocusOpen(false);
        setApertureOpen(false);
        setPresetPointOpen(false);
        showZoom(false);
        showFocus(false);
        showAperture(false);
        showPresetPoint(false);
        hidePTZPopFrame();
    }

    public boolean isZoomOpen() {
        return mIsZoomOpen;
    }

    public void setZoomOpen(boolean open) {
        mIsZoomOpen = open;
    }

    public void showZoom(boolean show) {
        showSection(mZoomFrame, mZoomButtons, show);
    }

    public boolean isFocusOpen() {
        return mIsFocusOpen;
    }

    public void setFocusOpen(boolean open) {
        mIsFocusOpen = open;
    }

    public void showFocus(boolean show) {
        showSection(mFocusFrame, mFocusButtons, show);
    }

    public boolean isApertureOpen() {
        return mIsApertureOpen;
    }

    public void setApertureOpen(boolean open) {
        mIsApertureOpen = open;
    }

    public void showAperture(boolean show) {
        showSection(mApertureFrame, mApertureButtons, show);
    }

    public boolean isPresetPointOpen() {
        return mIsPresetPointOpen;
    }

    public void setPresetPointOpen(boolean open) {
        mIsPresetPointOpen = open;
    }

    public void showPresetPoint(boolean show) {
        showSection(mPresetFrame, mPresetButtons, show);
    }

    /**
     * Showing a section also reveals the pop frame, but hiding one leaves it; onBarButtonClick and
     * closePTZ hide it when nothing is open.
     */
    private void showSection(View section, View[] buttons, boolean show) {
        section.setVisibility(show ? View.VISIBLE : View.GONE);
        setSelected(buttons, show);
        if (show) {
            mPopFrame.setVisibility(View.VISIBLE);
        }
    }

    private static void setSelected(View[] buttons, boolean selected) {
        for (View b : buttons) {
            b.setSelected(selected);
        }
    }

    public void hidePTZPopFrame() {
        mPopFrame.setVisibility(View.GONE);
    }

    /** Places the pop panel for the orientation after a rotation. */
    public void upDatePopPanelMargin(boolean isLandScape) {
        // The panel's layout params must be MarginLayoutParams, or this cast throws.
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) mPopPanel.getLayoutParams();
        if (isLandScape) {
            int side = mActivity.getResources().getDimensionPixelSize(R.dimen.landscape_pop_controlbar_leftright_margin);
            // Landscape uses equal left and right margins plus a bottom margin; portrait uses only
            // a bottom margin.
            p.setMargins(side, 0, side,
                    mActivity.getResources().getDimensionPixelSize(R.dimen.landscape_pop_frame_bottom_margin));
        } else {
            p.setMargins(0, 0, 0, mActivity.getResources().getDimensionPixelSize(R.dimen.portrait_pop_frame_bottom_margin));
        }
        // Setting the params again makes the panel lay out with the new margins.
        mPopPanel.setLayoutParams(p);
    }

    /**
     * onPTZAction receives the hold and auto-scan commands; onPTZPresetAction receives preset
     * numbers already checked to be 1 to 255.
     */
    public interface OnPTZActionListener {
        void onPTZPresetAction(int iCommandID, int index);

        void onPTZAction(int iCommandID, int iStopFlag, int iSpeed);
    }
}
