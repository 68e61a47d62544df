/*
 * Builds sixteen LiveViewItemContainer windows into the LiveViewGroup, each wrapped in a
 * WindowStruct whose list position equals its window serial. mWindowChannels assigns picks from
 * GlobalAppManager's shared selected list to windows by position. Page changes,
 * openFirstScreenLive and rePlayLive all go through playScreen, and startWindow resolves a pick to
 * a device channel and either logs in or starts play through PlayControl. Snapshots and sound are
 * run as RealPlayActivity HandleTask jobs; mIsStillShotPicture lets only one snapshot be pending
 * until setStillShotPicture clears it. Deletion runs through the long-press drag listener and
 * reports to OnDeleteWindowLiveListener.
 */
package com.bradalor.nethdstratus.realplay;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradalor.nethdstratus.R;
import com.bradalor.nethdstratus.channelmanager.SelectedItemInfo;
import com.bradalor.nethdstratus.component.CapturePicToast;
import com.bradalor.nethdstratus.component.CustomToast;
import com.bradalor.nethdstratus.component.LandscapeToolbar;
import com.bradalor.nethdstratus.component.LiveViewGroup;
import com.bradalor.nethdstratus.component.LiveViewItemContainer;
import com.bradalor.nethdstratus.devicemanager.ChannelInfo;
import com.bradalor.nethdstratus.devicemanager.DeviceInfo;
import com.bradalor.nethdstratus.global.GlobalAppManager;
import com.bradalor.nethdstratus.util.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

/**
 * The live view's windows: built once, paged in the LiveViewGroup, each assigned one picked
 * channel. The four windows around the selected one (one grid page) play; the rest are stopped.
 * Also the per-window refresh, delete by long-press drag, snapshot and live sound.
 */
public class LiveManager implements OnRefreshClickListener {

    private static final String TAG = "LiveManager";

    /**
     * Equals the length of WINDOW_IDS; the loops here index both arrays and mWindowStructList by
     * it.
     */
    public static final int MAX_WINDOW_COUNT = 16;
    /** Windows playing together: one grid page. */
    private static final int SCREEN_WINDOW_COUNT = 4;
    /** Free space a snapshot needs. */
    private static final long MIN_SDCARD_SIZE = 56L * 1024 * 1024;

    /**
     * Position i gives window i its view id.
     */
    private static final int[] WINDOW_IDS = { R.id.liveview_liveitem1, R.id.liveview_liveitem2,
            R.id.liveview_liveitem3, R.id.liveview_liveitem4, R.id.liveview_liveitem5, R.id.liveview_liveitem6,
            R.id.liveview_liveitem7, R.id.liveview_liveitem8, R.id.liveview_liveitem9, R.id.liveview_liveitem10,
            R.id.liveview_liveitem11, R.id.liveview_liveitem12, R.id.liveview_liveitem13,
            R.id.liveview_liveitem14, R.id.liveview_liveitem15, R.id.liveview_liveitem16 };

    public interface OnDeleteWindowLiveListener {
        void onDeleteWindowLive(WindowStruct w, boolean isLastPlay);

        void onDeleteAllWindowLive();
    }

    private RealPlayActivity mActivity;
    private PlayControl mPlayControl;
    private LiveViewGroup mLiveViewGroup;
    private LandscapeToolbar mLandscapeControlbar;
    /**
     * Filled once in the constructor with sixteen entries and never resized; position equals
     * window serial.
     */
    private final Vector<WindowStruct> mWindowStructList = new Vector<WindowStruct>();
    /** The picked channel shown in each window, or null. */
    private final SelectedItemInfo[] mWindowChannels = new SelectedItemInfo[MAX_WINDOW_COUNT];
    private OnDeleteWindowLiveListener mDeleteListener;

    private View mLandscapePopFrame;
    private View mPageIndicatorFrame;
    private LinearLayout[] mPageIndicators;
    private View mDeleteLayout;
    private ImageView mDeleteImageView;
    private CapturePicToast mCapturePicToast;

    /**
     * Volatile so that a change made through setStillShotPicture is seen by the next
     * requestLiveShotPicture.
     */
    private volatile boolean mIsStillShotPicture = false;
    /**
     * -1 means no drag is in progress, or the pressed window has no channel.
     */
    private int mDragIndex = -1;
    /**
     * The decision from the last drag move, read when the long press ends.
     */
    private boolean mIsShouldDelete = false;

    public LiveManager(RealPlayActivity activity) {
        mActivity = activity;
        mPlayControl = new PlayControl(activity);
        mLiveViewGroup = (LiveViewGroup) activity.findViewById(R.id.liveview_liveviewgroup);
        mLandscapeControlbar = (LandscapeToolbar) activity.findViewById(R.id.landscape_liveview_control_frame);
        mLandscapePopFrame = activity.findViewById(R.id.landscape_liveview_pop_frame);
        mPageIndicatorFrame = activity.findViewById(R.id.liveview_pageindicator_frame);
        mPageIndicators = new LinearLayout[] { (LinearLayout) activity.findViewById(R.id.liveview_pageindicator),
                (LinearLayout) activity.findViewById(R.id.landscape_liveview_pageindicator) };
        mDeleteLayout = activity.findViewById(R.id.liveview_delete_layout);
        mDeleteImageView = (ImageView) activity.findViewById(R.id.liveview_delete_imageview);
        mCapturePicToast = new CapturePicToast(activity, mLiveViewGroup,
                activity.findViewById(R.id.realplay_capturepic_toast_frame), activity.getLiveHandler());

        LayoutInflater inflater = activity.getLayoutInflater();
        for (int i = 0; i < MAX_WINDOW_COUNT; i++) {
            LiveViewItemContainer c = (LiveViewItemContainer) inflater.inflate(R.layout.live_view_item,
                    mLiveViewGroup, false);
            c.setId(WINDOW_IDS[i]);
            // DeleteDragListener reads the serial back and uses it as the index into
            // mWindowChannels.
            c.setWindowSerial(i);
            c.findSubViews();
            c.setHaveLiveChannel(false);
            // Final copy for the listener, so each refresh button restarts its own window.
            final int index = i;
            c.getRefreshImageView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onReFresh(index);
                }
            });
            mLiveViewGroup.addView(c);
            mWindowStructList.add(new WindowStruct(c));
        }
        // The page listener is registered only after this, so the initial page set does not start
        // any play.
        mLiveViewGroup.setCurrentPage(0);
        mLiveViewGroup.setOnPageChangedListener(new LiveViewGroup.OnPageChangedListener() {
            @Override
            public void onPageChanged(int page) {
                // playScreen works from the selected window's index, not from the page number
                // passed in.
                playScreen();
                updatePageIndicator();
            }
        });
        mLiveViewGroup.setOnWindowLongClickListener(new DeleteDragListener());
        updatePageIndicator();
    }

    public void setOnDeleteWindowLiveListener(OnDeleteWindowLiveListener l) {
        mDeleteListener = l;
    }

    public WindowStruct getCurrentWindow() {
        // The group's selected index is used directly as the list position.
        return mWindowStructList.get(mLiveViewGroup.getSelectedIndex());
    }

    public Vector<WindowStruct> getWindowStructList() {
        return mWindowStructList;
    }

    public LiveViewGroup getLiveViewGroup() {
        return mLiveViewGroup;
    }

    public PlayControl getPlayControl() {
        return mPlayControl;
    }

    public LandscapeToolbar getLandscapeControlbar() {
        return mLandscapeControlbar;
    }

    public void showLandscapeToolbarFrame() {
        mLandscapePopFrame.setVisibility(View.VISIBLE);
    }

    public void hideLandscapeToolbarFrame() {
        mLandscapePopFrame.setVisibility(View.GONE);
    }

    public void showPageIndicator() {
        mPageIndicatorFrame.setVisibility(View.VISIBLE);
    }

    public void hidePageIndicator() {
        mPageIndicatorFrame.setVisibility(View.GONE);
    }

    /** Lays the windows out again for the new screen size. */
    public void measureWindows() {
        mLiveViewGroup.requestLayout();
    }

    /** Puts the picked channels into the windows in order and plays those of the shown page. */
    public void openFirstScreenLive() {
        ArrayList<SelectedItemInfo> selected = GlobalAppManager.getInstance().getSelectedList();
        for (int i = 0; i < MAX_WINDOW_COUNT; i++) {
            // Window i gets pick i; picks beyond sixteen get no window.
            mWindowChannels[i] = i < selected.size() ? selected.get(i) : null;
            mWindowStructList.get(i).getPlayViewItemContainer().setHaveLiveChannel(mWindowChannels[i] != null);
        }
        playScreen();
        updatePageIndicator();
    }

    /**
     * Plays again what the shown page played before stopAllLive. A new pick (the channel screen's
     * result arrives after onStart) opens from the first page instead.
     */
    public void rePlayLive() {
        // When the windows still match the pick, only the shown page is started again; otherwise
        // the first page is shown and the windows are reassigned.
        if (isWindowPickCurrent()) {
            playScreen();
        } else {
            mLiveViewGroup.setCurrentPage(0);
            openFirstScreenLive();
        }
    }

    /** Whether the windows hold the very entries of the shared pick, in its order; a new pick has new ones. */
    private boolean isWindowPickCurrent() {
        ArrayList<SelectedItemInfo> selected = GlobalAppManager.getInstance().getSelectedList();
        int n = 0;
        // Walks the windows in order, skipping empty ones, and compares each assigned entry with
        // the next pick by reference. Windows [A, empty, B] match the pick [A, B], but an equal
        // yet new A object does not.
        for (SelectedItemInfo s : mWindowChannels) {
            if (s != null && (n >= selected.size() || selected.get(n++) != s)) {
                return false;
            }
        }
        // Also fails when the pick holds more entries than the windows show, e.g. windows [A, B]
        // against the pick [A, B, C] end with n = 2, not 3.
        return n == selected.size();
    }

    public void stopAllLive() {
        for (WindowStruct w : mWindowStructList) {
            stopWindow(w);
        }
    }

    /** Empties every window; with isClearSelected the pick itself is cleared too. */
    public void deleteAllLive(boolean isClearSelected) {
        // Only clears assignments and flags; no stream is stopped here.
        for (int i = 0; i < MAX_WINDOW_COUNT; i++) {
            mWindowChannels[i] = null;
            mWindowStructList.get(i).getPlayViewItemContainer().setHaveLiveChannel(false);
        }
        if (isClearSelected) {
            GlobalAppManager.getInstance().getSelectedList().clear();
        }
        if (mDeleteListener != null) {
            mDeleteListener.onDeleteAllWindowLive();
        }
    }

    public void reSetSelectedWindow(int index) {
        mLiveViewGroup.selectWindow(index);
    }

    @Override
    public void onReFresh(int index) {
        // Goes through startWindow, so a refresh does nothing when the window already shows its
        // channel.
        startWindow(index);
    }

    /** Starts the windows of the selected window's grid page and stops all others. */
    private void playScreen() {
        // Integer division gives the page's first window: selected 6 gives 6 / 4 * 4 = 4, so
        // windows 4 to 7 play.
        int first = mLiveViewGroup.getSelectedIndex() / SCREEN_WINDOW_COUNT * SCREEN_WINDOW_COUNT;
        for (int i = 0; i < MAX_WINDOW_COUNT; i++) {
            // Empty windows inside the page are stopped like windows outside it.
            if (i >= first && i < first + SCREEN_WINDOW_COUNT && mWindowChannels[i] != null) {
                startWindow(i);
            } else {
                stopWindow(mWindowStructList.get(i));
            }
        }
    }

    private void startWindow(int index) {
        SelectedItemInfo s = mWindowChannels[index];
        WindowStruct w = mWindowStructList.get(index);
        // Skipping a window that already shows its channel lets playScreen run repeatedly without
        // restarting streams.
        if (s == null || isShowing(w, s)) {
            return;
        }
        // Matches the device by id, then the channel by type and number.
        for (DeviceInfo d : GlobalAppManager.getInstance().getDeviceList()) {
            if (d.getID() != s.getDeviceID()) {
                continue;
            }
            for (ChannelInfo c : d.getChannelList()) {
                if (c.getChannelType() == s.getChannelType() && c.getChannelNo() == s.getChannelNo()) {
                    // A negative user id sends the window through loginDevice first; otherwise
                    // play starts at once.
                    if (d.getUserID() < 0) {
                        mPlayControl.loginDevice(w, d, c);
                    } else {
                        mPlayControl.startLivePlay(w, d, c);
                    }
                    return;
                }
            }
        }
        // With no matching channel the window is only logged and left as it is.
        Log.i(TAG, "no channel for window " + index);
    }

    /** Whether the window is already logging in, starting or playing that channel. */
    private boolean isShowing(WindowStruct w, SelectedItemInfo s) {
        WindowStruct.WindowStatusEnum status = w.getWindowStatus();
        // Idle, failed, or without actions counts as not showing, so such a window is started
        // again.
        if (status == WindowStruct.WindowStatusEnum.IDLE || status == WindowStruct.WindowStatusEnum.PLAY_FAIL
                || w.getLiveActionVector().isEmpty()) {
            return false;
        }
        // Compares the channel of the last action with the pick on device id, type and number.
        ChannelInfo c = w.getLiveActionVector().lastElement().getChannel();
        return c.getDeviceID() == s.getDeviceID() && c.getChannelType() == s.getChannelType()
                && c.getChannelNo() == s.getChannelNo();
    }

    /** Stops the window's stream or pending login, and clears a failed window. */
    private void stopWindow(WindowStruct w) {
        // While logging in, the first action is stopped directly before stopLivePlay runs.
        if (w.getWindowStatus() == WindowStruct.WindowStatusEnum.LOGINING && !w.getLiveActionVector().isEmpty()) {
            w.getLiveActionVector().get(0).stopPlaying();
        }
        mPlayControl.stopLivePlay(w);
        // Windows that end up idle or failed are reset: blank info text and hidden refresh button.
        if (w.getWindowStatus() == WindowStruct.WindowStatusEnum.PLAY_FAIL
                || w.getWindowStatus() == WindowStruct.WindowStatusEnum.IDLE) {
            w.setWindowStatus(WindowStruct.WindowStatusEnum.IDLE);
            w.getPlayViewItemContainer().getWindowInfoText().setText(" ");
            w.getPlayViewItemContainer().getRefreshImageView().setVisibility(View.INVISIBLE);
        }
    }

    private void deleteWindow(int index) {
        WindowStruct w = mWindowStructList.get(index);
        // Read before stopWindow can change the status.
        boolean wasPlaying = w.getWindowStatus() == WindowStruct.WindowStatusEnum.PLAYING;
        stopWindow(w);
        // Removing the entry from the shared pick as well keeps windows and pick lined up for
        // isWindowPickCurrent.
        GlobalAppManager.getInstance().getSelectedList().remove(mWindowChannels[index]);
        mWindowChannels[index] = null;
        w.getPlayViewItemContainer().setHaveLiveChannel(false);

        // Stays true only if the deleted window was playing and no other window still plays.
        boolean isLastPlay = wasPlaying;
        int next = index;
        int first = index / SCREEN_WINDOW_COUNT * SCREEN_WINDOW_COUNT;
        // Walking downward leaves next at the lowest window of the same page that still has a
        // channel, or at index if none has; deleting 5 with channels in 4 and 7 gives 4.
        for (int i = MAX_WINDOW_COUNT - 1; i >= 0; i--) {
            if (mWindowStructList.get(i).getWindowStatus() == WindowStruct.WindowStatusEnum.PLAYING) {
                isLastPlay = false;
            }
            if (i >= first && i < first + SCREEN_WINDOW_COUNT && mWindowChannels[i] != null) {
                next = i;
            }
        }
        // The selection moves only when the deleted window was the selected one.
        if (mLiveViewGroup.getSelectedIndex() == index) {
            mLiveViewGroup.selectWindow(next);
        }
        if (mDeleteListener != null) {
            // The listener receives the window that is selected after the move.
            mDeleteListener.onDeleteWindowLive(getCurrentWindow(), isLastPlay);
        }
    }

    private void updatePageIndicator() {
        LayoutInflater inflater = mActivity.getLayoutInflater();
        for (LinearLayout indicator : mPageIndicators) {
            indicator.removeAllViews();
            // Both indicators are rebuilt from scratch on each call, with pages numbered from 1.
            for (int p = 0; p < mLiveViewGroup.getPageCount(); p++) {
                TextView item = (TextView) inflater.inflate(R.layout.pageitem_layout, indicator, false);
                item.setText(String.valueOf(p + 1));
                item.setSelected(p == mLiveViewGroup.getCurrentPage());
                indicator.addView(item);
            }
        }
    }

    /** Captures the selected window's picture in the background, if there is room for it. */
    public void requestLiveShotPicture() {
        WindowStruct w = getCurrentWindow();
        // Only when the selected window is playing and no snapshot is pending.
        if (!w.getRealPlay().isPlaying() || mIsStillShotPicture) {
            return;
        }
        if (!Utility.isSDCardViable()) {
            CustomToast.makeText(mActivity, R.string.no_external_storagy, Toast.LENGTH_SHORT).show();
            return;
        }
        if (Utility.getSDCardRemainSize() < MIN_SDCARD_SIZE) {
            CustomToast.makeText(mActivity, R.string.live_sdcard_no_enough_capacity, Toast.LENGTH_SHORT).show();
            return;
        }
        // Set before the task runs, so further taps are ignored until setStillShotPicture(false).
        mIsStillShotPicture = true;
        mActivity.new HandleTask(RealPlayActivity.LIVE_TASK_ACTION.PICTURE_SHOT, w).execute();
    }

    /** Writes the window's picture as a JPEG into the picture folder; 1 on success. Runs off the UI thread. */
    public int requestPicShot(WindowStruct w) {
        Vector<BaseAction> actions = w.getLiveActionVector();
        // Returns 0 when the window is not playing or has no actions.
        if (w.getWindowStatus() != WindowStruct.WindowStatusEnum.PLAYING || actions.isEmpty()) {
            return 0;
        }
        // The file comes from the first action's device and channel; a null file also gives 0.
        File file = Utility.getPictureFile(actions.get(0).getDevice(), actions.get(0).getChannel());
        return (file != null && w.getRealPlay().capturePictrue(file)) ? 1 : 0;
    }

    public void setStillShotPicture(boolean isStillShot) {
        mIsStillShotPicture = isStillShot;
    }

    /** The flash over the selected window, the shutter sound and the "captured" note for a while. */
    public void showCapturePicToastFrame() {
        mCapturePicToast.show(getCurrentWindow().getPlayViewItemContainer().getFlashImageView());
    }

    /** Live sound of the selected window, unless a talk runs (the activity checks that). */
    public void requestOpenLiveVoice() {
        mActivity.new HandleTask(RealPlayActivity.LIVE_TASK_ACTION.OPEN_LIVE_VOICE, getCurrentWindow()).execute();
    }

    public void requestCloseLiveVoice(WindowStruct w) {
        mActivity.new HandleTask(RealPlayActivity.LIVE_TASK_ACTION.CLOSE_LIVE_VOICE, w).execute();
    }

    /** Sound from this window only. Runs off the UI thread. */
    public void startSelectedWindowVoice(WindowStruct w) {
        // Stopping sound in every window first leaves only this one audible.
        requestStopAllLiveVoice();
        w.getRealPlay().openSound();
    }

    public void requestStopAllLiveVoice() {
        for (WindowStruct w : mWindowStructList) {
            w.getRealPlay().stopSound();
        }
    }

    /** Dragging a window with a channel above the top of the windows deletes it. */
    private class DeleteDragListener implements LiveViewGroup.OnViewGroupTouchEventListener {

        @Override
        public void onLongPress(LiveViewItemContainer windowContainer) {
            mDragIndex = windowContainer.getWindowSerial();
            mIsShouldDelete = false;
            // An empty window starts no drag; the later move and end calls then do nothing.
            if (mWindowChannels[mDragIndex] == null) {
                mDragIndex = -1;
                return;
            }
            mDeleteImageView.setBackgroundResource(R.drawable.delete_dis);
            mDeleteLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLongPressedMoveY(LiveViewItemContainer windowContainer) {
            if (mDragIndex < 0) {
                return;
            }
            int[] group = new int[2];
            int[] window = new int[2];
            mLiveViewGroup.getLocationOnScreen(group);
            windowContainer.getWindowLayout().getLocationOnScreen(window);
            // Both y values are screen coordinates from getLocationOnScreen; the window counts as
            // dragged out once its top is above the group's top.
            mIsShouldDelete = window[1] < group[1];
            mDeleteImageView.setBackgroundResource(mIsShouldDelete ? R.drawable.delete : R.drawable.delete_dis);
        }

        @Override
        public void onLongPressEnd() {
            mDeleteLayout.setVisibility(View.GONE);
            // Deletes only if the last move was above the group; the drag state is cleared either
            // way.
            if (mDragIndex >= 0 && mIsShouldDelete) {
                deleteWindow(mDragIndex);
            }
            mDragIndex = -1;
        }

        @Override
        public void onDoubleClick(int page, int serial, boolean isMultiChannel, boolean isShowProcess) {
            // Only the page indicator is redrawn on a double click.
            updatePageIndicator();
        }
    }
}
