/*
 * Drives the playback screen's single window. startUnitPlayBack and seek mark the window as
 * starting, freeze both time bars at the requested time and queue a request on PlayBackControl.
 * startPlayBackFinish, which matches the control's start callback, unfreezes the bars, loads the
 * found files and stores the shown time. A poll thread started by openPlayBackCallBack reads the
 * position and shown time off the UI thread and posts them to the activity's handler, where
 * showProgress moves the bars unless a start is running. The remaining methods size the window,
 * show or hide the portrait and landscape bars, and take snapshots through an activity task.
 */
package com.bradalor.nethdstratus.playback;

import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bradalor.nethdstratus.R;
import com.bradalor.nethdstratus.channelmanager.SelectedItemInfo;
import com.bradalor.nethdstratus.component.CapturePicToast;
import com.bradalor.nethdstratus.component.CustomToast;
import com.bradalor.nethdstratus.component.LiveViewGroup;
import com.bradalor.nethdstratus.component.LiveViewItemContainer;
import com.bradalor.nethdstratus.component.PlayBackLandscapeToolBar;
import com.bradalor.nethdstratus.component.TimeBar;
import com.bradalor.nethdstratus.devicemanager.ChannelInfo;
import com.bradalor.nethdstratus.devicemanager.DeviceInfo;
import com.bradalor.nethdstratus.global.GlobalAppManager;
import com.bradalor.nethdstratus.global.GlobalApplication;
import com.bradalor.nethdstratus.realplay.TouchLandscapeListener;
import com.bradalor.nethdstratus.realplay.WindowStruct;
import com.bradalor.nethdstratus.util.Utility;

import java.io.File;
import java.util.Calendar;
import java.util.Vector;

/**
 * The playback screen's window, its two time bars (portrait and landscape), the landscape toolbar,
 * snapshots and the progress poll (time bars follow the shown time; end and error are reported).
 */
public class PlayBackManager {

    private static final int POLL_MS = 500;

    private final PlayBackActivity mActivity;
    private final LiveViewGroup mLiveViewGroup;
    private final LiveViewItemContainer mItemContainer;
    private final WindowStruct mWindow;
    private final FrameLayout mTimeBarFrame;
    private final TimeBar mTimeBar;
    private final RelativeLayout mLandscapePopFrame;
    private final PlayBackLandscapeToolBar mLandscapeToolBar;
    private final TimeBar mLandscapeTimeBar;
    private final CapturePicToast mCapturePicToast;
    private final PlayBackControl mPlayBackControl;
    /** The search range of the playback. */
    private final Calendar mStartTime = Calendar.getInstance();
    private final Calendar mStopTime = Calendar.getInstance();
    /**
     * The last shown time from a successful start or poll; null until then, and handed out only as
     * a copy by getCurrentOSDTime.
     */
    private Calendar mOSDTime;
    /**
     * True from showStarting until startPlayBackFinish or deletePlayBackWindow; while it is set,
     * showProgress ignores polls, so the old playback cannot move the frozen bars.
     */
    private boolean mIsStarting = false;
    /**
     * Set by requestShotPicture and cleared only through setStillShotPicture; while it is set,
     * further snapshot requests are dropped.
     */
    private boolean mIsStillShotPicture = false;
    /**
     * The current poll thread; volatile because the loop compares itself with this field from its
     * own thread, and clearing the field ends the loop.
     */
    private volatile Thread mPollThread;

    public PlayBackManager(PlayBackActivity activity) {
        mActivity = activity;
        mLiveViewGroup = (LiveViewGroup) activity.findViewById(R.id.playback_view_group);
        mItemContainer = (LiveViewItemContainer) activity.findViewById(R.id.playback_view_item);
        mItemContainer.findSubViews();
        mItemContainer.getWindowLayout().setWindowSelected(true);
        mWindow = new WindowStruct(mItemContainer);
        mTimeBarFrame = (FrameLayout) activity.findViewById(R.id.playback_controlbar);
        mTimeBar = (TimeBar) activity.findViewById(R.id.timebar_control);
        mLandscapePopFrame = (RelativeLayout) activity.findViewById(R.id.playback_landscape_pop_frame);
        mLandscapeToolBar = (PlayBackLandscapeToolBar) mLandscapePopFrame.findViewById(R.id.playback_landscape_toolbar);
        mLandscapeToolBar.findViews();
        mLandscapeTimeBar = (TimeBar) mLandscapePopFrame.findViewById(R.id.landscape_timebar_control);
        mCapturePicToast = new CapturePicToast(activity, mLiveViewGroup,
                activity.findViewById(R.id.playback_capturepic_toast_frame), activity.getPlayBackHandler());
        mPlayBackControl = new PlayBackControl();

        // One callback serves both bars, so a pick on either of them seeks.
        TimeBar.TimePickedCallBack callBack = new TimeBar.TimePickedCallBack() {
            @Override
            public void onTimePickedCallback(Calendar time) {
                seek(time);
            }
        };
        mTimeBar.setTimeBarCallback(callBack);
        mLandscapeTimeBar.setTimeBarCallback(callBack);
        mItemContainer.getRefreshImageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectedItemInfo selected = GlobalAppManager.getInstance().getPlayBackSelectedItem();
                if (null != selected) {
                    // The refresh button replays the remembered selection from the first
                    // recording, with a new file search.
                    startUnitPlayBack(selected, true, null);
                }
            }
        });
        hideLandscapeToolbarFrame();
        measureWindows();
    }

    /**
     * Plays the selected channel's recordings of the chosen range: from startTime, or from the first
     * recording when it is null.
     */
    public void startUnitPlayBack(SelectedItemInfo selected, boolean needSearchFile, Calendar startTime) {
        DeviceInfo device = null;
        ChannelInfo channel = null;
        // Finds the device by ID, then its channel by type and number; if either is not found, the
        // call does nothing.
        for (DeviceInfo d : GlobalAppManager.getInstance().getDeviceList()) {
            if (d.getID() == selected.getDeviceID()) {
                device = d;
                for (ChannelInfo c : d.getChannelList()) {
                    if (c.getChannelType() == selected.getChannelType() && c.getChannelNo() == selected.getChannelNo()) {
                        channel = c;
                        break;
                    }
                }
                break;
            }
        }
        if (null == device || null == channel) {
            return;
        }
        // Resets mStartTime and mStopTime to the picker's range, which is today by default.
        TimeBarShowInfo.initDefualtCalendar(mStartTime, mStopTime);
        showStarting(device, channel, needSearchFile, null == startTime ? mStartTime : startTime);
        // The actions get clones because mStartTime and mStopTime are reused by later starts and
        // seeks.
        mPlayBackControl.startPlayBack(mWindow, device, channel, (Calendar) mStartTime.clone(),
                (Calendar) mStopTime.clone(), startTime, needSearchFile);
    }

    /** A drag on a time bar: the playback goes on from the picked time. */
    private void seek(Calendar time) {
        Vector<PlayBackBaseAction> vector = mWindow.getPlayBackActionVector();
        // A drag while nothing plays, or with no queued action, is ignored.
        if (!mWindow.getPlayBack().isPlaying() || vector.isEmpty()) {
            return;
        }
        // The head action holds the channel now playing; the new request keeps the range and skips
        // the file search, so the bars keep their files.
        DeviceInfo device = vector.get(0).getDevice();
        ChannelInfo channel = vector.get(0).getChannel();
        showStarting(device, channel, false, time);
        mPlayBackControl.startPlayBack(mWindow, device, channel, (Calendar) mStartTime.clone(),
                (Calendar) mStopTime.clone(), time, false);
    }

    /**
     * Gives the window its starting look: surface and spinner shown, refresh hidden, and the text
     * "device channel" followed by the request note.
     */
    private void showStarting(DeviceInfo device, ChannelInfo channel, boolean needSearchFile, Calendar time) {
        mIsStarting = true;
        mItemContainer.setHaveLiveChannel(true);
        mItemContainer.getSurfaceView().setVisibility(View.VISIBLE);
        mItemContainer.getProgressBar().setVisibility(View.VISIBLE);
        mItemContainer.getRefreshImageView().setVisibility(View.INVISIBLE);
        mItemContainer.getWindowInfoText().setText(Utility.playBackText(device, channel) + " "
                + mActivity.getString(R.string.playback_request_start));
        // Both bars are frozen at the requested time until the start ends; a request with a new
        // search clears their files first.
        for (TimeBar bar : new TimeBar[] { mTimeBar, mLandscapeTimeBar }) {
            if (needSearchFile) {
                bar.reset();
            }
            bar.setCurrentTime(time);
            bar.setFrozen(true);
        }
    }

    public void startPlayBackFinish(WindowStruct w, DeviceInfo device, ChannelInfo channel, boolean isSuccess,
            boolean isNeedSearchFile) {
        mIsStarting = false;
        w.getPlayViewItemContainer().getProgressBar().setVisibility(View.INVISIBLE);
        // On failure both bars are cleared and no time is set; on success they jump to the time
        // the new playback shows.
        Calendar osd = isSuccess ? w.getPlayBack().getOSDTime() : null;
        for (TimeBar bar : new TimeBar[] { mTimeBar, mLandscapeTimeBar }) {
            bar.setFrozen(false);
            if (!isSuccess) {
                bar.reset();
            } else if (isNeedSearchFile) {
                bar.reset();
                bar.addFileInfoList(mPlayBackControl.getFileSearch().getFileList());
            }
            if (null != osd) {
                bar.setCurrentTime(osd);
            }
        }
        if (isSuccess) {
            mOSDTime = osd;
            w.getPlayViewItemContainer().getWindowInfoText().setText(Utility.playBackText(device, channel));
            mActivity.setPlayBackStatus(1);
        }
    }

    /** Stops the playback; the user's stop also empties the window and forgets the channel. */
    public void deletePlayBackWindow(boolean isUserStop) {
        // The stop goes through the queue, so a start still running stops itself when it ends.
        mPlayBackControl.stopPlayBack(mWindow);
        mIsStarting = false;
        mItemContainer.getSurfaceView().setVisibility(View.INVISIBLE);
        mItemContainer.getProgressBar().setVisibility(View.INVISIBLE);
        mItemContainer.getRefreshImageView().setVisibility(View.INVISIBLE);
        mItemContainer.getWindowInfoText().setText("");
        for (TimeBar bar : new TimeBar[] { mTimeBar, mLandscapeTimeBar }) {
            bar.reset();
            bar.setFrozen(false);
        }
        // Otherwise the window keeps its channel and the remembered selection for a later start.
        if (isUserStop) {
            mItemContainer.setHaveLiveChannel(false);
            GlobalAppManager.getInstance().setPlayBackSelectedItem(null);
        }
    }

    /** The time shown last, where a broken playback starts again. */
    public Calendar getCurrentOSDTime() {
        // A copy, so callers cannot change the stored time.
        return null == mOSDTime ? null : (Calendar) mOSDTime.clone();
    }

    /** Starts polling the playback's position and shown time every half second. */
    public void openPlayBackCallBack() {
        // Ends any earlier poll first, so a second call does not leave two threads polling.
        closePlayBackCallBack();
        mPollThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Loops while this thread is still the current one; closePlayBackCallBack clears
                // the field and interrupts the sleep, which returns at once.
                while (Thread.currentThread() == mPollThread) {
                    PlayBack playBack = mWindow.getPlayBack();
                    if (playBack.isPlaying()) {
                        final int pos = playBack.getPlaybackPos();
                        // showProgress treats position 200 as an error, so no shown time is
                        // fetched for it.
                        final Calendar osd = 200 == pos ? null : playBack.getOSDTime();
                        // The poll runs off the UI thread, so the views are updated through the
                        // activity's handler.
                        mActivity.getPlayBackHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                showProgress(pos, osd);
                            }
                        });
                    }
                    try {
                        Thread.sleep(POLL_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "playback-poll");
        mPollThread.start();
    }

    public void closePlayBackCallBack() {
        Thread poll = mPollThread;
        mPollThread = null;
        if (null != poll) {
            poll.interrupt();
        }
    }

    private void showProgress(int pos, Calendar osd) {
        Vector<PlayBackBaseAction> vector = mWindow.getPlayBackActionVector();
        // Drops polls that arrive during a new start or after a stop, so a late one cannot move
        // the bars.
        if (mIsStarting || !mWindow.getPlayBack().isPlaying() || vector.isEmpty()) {
            return;
        }
        if (null != osd) {
            mOSDTime = osd;
            mTimeBar.setCurrentTime(osd);
            mLandscapeTimeBar.setCurrentTime(osd);
        }
        // 100 adds the finish note and 200 the error note to the window text; other positions only
        // move the bars.
        if (100 == pos || 200 == pos) {
            mItemContainer.getWindowInfoText().setText(Utility.playBackText(vector.get(0).getDevice(),
                    vector.get(0).getChannel()) + " (" + mActivity.getString(100 == pos ? R.string.playback_finish
                    : R.string.playback_exception) + ")");
        }
    }

    public void hidePortraitTimeBar() {
        mTimeBarFrame.setVisibility(View.GONE);
    }

    public void showPortraitTimeBar() {
        mTimeBarFrame.setVisibility(View.VISIBLE);
    }

    /** Shows the landscape toolbar two thirds down the screen, its time bar as wide as the portrait one. */
    public void showLandscapeToolbarFrame() {
        mLandscapePopFrame.setVisibility(View.VISIBLE);
        View timeBarFrame = mLandscapeToolBar.findViewById(R.id.playback_landscape_timebar_frame);
        LinearLayout.LayoutParams frameParams = (LinearLayout.LayoutParams) timeBarFrame.getLayoutParams();
        // Before the portrait bar is laid out its width is 0, so half the screen width is used
        // instead, e.g. 540 on a 1080-wide screen.
        frameParams.width = mTimeBar.getWidth() > 0 ? mTimeBar.getWidth() : GlobalApplication.getInstance()
                .getScreenWidth() / 2;
        timeBarFrame.setLayoutParams(frameParams);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mLandscapeToolBar.getLayoutParams();
        // E.g. a screen 1920 high puts the toolbar 1280 down.
        params.topMargin = GlobalApplication.getInstance().getScreenHeight() * 2 / 3;
        mLandscapeToolBar.setLayoutParams(params);
    }

    public void hideLandscapeToolbarFrame() {
        mLandscapePopFrame.setVisibility(View.GONE);
    }

    /** Sizes the window from the screen: 4:3 inside the frame in portrait, the whole screen in landscape. */
    public void measureWindows() {
        GlobalApplication app = GlobalApplication.getInstance();
        int width = app.getScreenWidth();
        int height;
        // In landscape the window fills the screen.
        if (mActivity.isLandscape()) {
            height = app.getScreenHeight();
        } else {
            Rect rect = null == app.getLiveRect() ? new Rect() : app.getLiveRect();
            // E.g. a 1080-wide screen, a live rect with no insets, padding 2 and window space 3:
            // space is 10, height is (1080 - 10) * 3 / 4 = 802 plus the info height plus 10.
            int space = 2 * (app.getSurfaceFramePadding() + app.getWindowSpace());
            width -= rect.left + rect.right;
            height = (width - space) * 3 / 4 + app.getWindowInfoHeight() + space;
        }
        app.setLiveWindowWidth(width);
        app.setLiveWindowHeight(height);
        mLiveViewGroup.setLiveWindowWidth(width);
        mLiveViewGroup.setLiveWindowHeight(height);
    }

    public PlayBackLandscapeToolBar getLandscapeToolbar() {
        return mLandscapeToolBar;
    }

    public WindowStruct getCurrentWindowStruct() {
        return mWindow;
    }

    public PlayBackControl getPlayBackControl() {
        return mPlayBackControl;
    }

    /**
     * One listener serves the window group, the landscape time bar and the landscape toolbar.
     */
    public void setLandscapeTouchListener(TouchLandscapeListener listener) {
        mLiveViewGroup.setOnTouchLandscapeListener(listener);
        mLandscapeTimeBar.setOnTouchLandscapeListener(listener);
        mLandscapeToolBar.setOnTouchLandscapeControlBarListener(listener);
    }

    /** A snapshot of the playing window, unless one is being taken. */
    public void requestShotPicture() {
        if (mIsStillShotPicture) {
            return;
        }
        mIsStillShotPicture = true;
        // The picture is taken by the activity's task on a pool thread.
        mActivity.new HandleTask(PlayBackActivity.PLAYBACK_TASK_ACTION.PICTURE_SHOT, mWindow)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Writes the window's picture as a JPEG into the picture folder; 1 on success. Runs off the UI thread. */
    public int requestPicShot(WindowStruct window) {
        Vector<PlayBackBaseAction> vector = window.getPlayBackActionVector();
        if (!vector.isEmpty()) {
            // The head action names the device and channel for the file; an empty queue, no file
            // or a failed capture all end in the failure note.
            File file = Utility.getPictureFile(vector.get(0).getDevice(), vector.get(0).getChannel());
            if (null != file && window.getPlayBack().capturePictrue(file)) {
                return 1;
            }
        }
        // Posted to the UI thread, because this method runs on a pool thread.
        mActivity.getPlayBackHandler().post(new Runnable() {
            @Override
            public void run() {
                CustomToast.makeText(mActivity, R.string.capture_picture_failed, Toast.LENGTH_SHORT).show();
            }
        });
        return 0;
    }

    public void setStillShotPicture(boolean isStillShot) {
        mIsStillShotPicture = isStillShot;
    }

    /** The flash over the window, the shutter sound and the "captured" note for a while. */
    public void showCapturePicToastFrame() {
        mCapturePicToast.show(mItemContainer.getFlashImageView());
    }
}
