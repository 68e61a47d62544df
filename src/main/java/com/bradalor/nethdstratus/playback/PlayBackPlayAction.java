/*
 * Plays a logged-in channel as a window's queued action. startPlaying runs StartTask on a pool
 * thread, which maps the channel to its current object, searches the files when asked and starts
 * the player; its UI-thread end reports to PlayBackControl. stopPlaying runs StopTask at once only
 * if the start has ended; otherwise the end of StartTask starts it, so a stop never overlaps a
 * start. StopTask ends by telling the control that the action has ended, which removes it and runs
 * the next queued action.
 */
package com.bradalor.nethdstratus.playback;

import android.os.AsyncTask;
import android.view.View;

import com.bradalor.nethdstratus.R;
import com.bradalor.nethdstratus.component.LiveViewItemContainer;
import com.bradalor.nethdstratus.devicemanager.ChannelInfo;
import com.bradalor.nethdstratus.devicemanager.DeviceInfo;
import com.bradalor.nethdstratus.devicemanager.DeviceManager;
import com.bradalor.nethdstratus.global.GlobalApplication;
import com.bradalor.nethdstratus.realplay.WindowStruct;
import com.bradalor.nethdstratus.util.ErrorManager;
import com.bradalor.nethdstratus.util.Utility;

import java.util.Calendar;

/**
 * Plays a logged-in channel's recordings: searches them (when asked), then plays from the play time,
 * kept inside the found recordings (null: from the first one), to the stop time.
 */
public class PlayBackPlayAction extends PlayBackBaseAction {

    private final Calendar mStartTime;
    private final Calendar mStopTime;
    private final Calendar mPlayTime;
    private final boolean mNeedSearchFile;
    private boolean mIsStopRequested = false;
    /**
     * Set when StartTask returns; stopPlaying uses it to tell whether it may stop now or must
     * leave the stop to StartTask.
     */
    private boolean mIsStartFinished = false;

    public PlayBackPlayAction(PlayBackControl control, WindowStruct struct, DeviceInfo device, ChannelInfo channel,
            Calendar start, Calendar stop, Calendar playTime, boolean needSearchFile) {
        super(control, struct, device, channel);
        mStartTime = start;
        mStopTime = stop;
        mPlayTime = playTime;
        mNeedSearchFile = needSearchFile;
    }

    @Override
    public void deviceLogin() {
    }

    @Override
    public void startPlaying() {
        new StartTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void stopPlaying() {
        // A second stop is ignored, so StopTask runs at most once per action.
        if (mIsStopRequested) {
            return;
        }
        mIsStopRequested = true;
        // A start still running stops itself when it ends.
        if (mIsStartFinished) {
            new StopTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /** Window text "device channel (reason)" with the refresh button. */
    static void showFailure(WindowStruct w, DeviceInfo device, ChannelInfo channel, String reason) {
        LiveViewItemContainer container = w.getPlayViewItemContainer();
        container.getWindowInfoText().setText(Utility.playBackText(device, channel) + " (" + reason + ")");
        container.getProgressBar().setVisibility(View.INVISIBLE);
        container.getRefreshImageView().setVisibility(View.VISIBLE);
    }

    private class StartTask extends AsyncTask<Object, Object, String> {

        @Override
        protected String doInBackground(Object... params) {
            ChannelInfo current = DeviceManager.getCurrentChannel(mChannelInfo);
            if (null != current) {
                // If the lookup finds no channel, the old channel object is kept.
                mChannelInfo = current;
            }
            int userID = mDeviceInfo.getUserID();
            int channelNo = mChannelInfo.getChannelNo();
            FileSearch search = mPlayControl.getFileSearch();
            // Without a new search, the range check below uses the files of the last search.
            if (mNeedSearchFile && !search.searchFile(userID, channelNo, mStartTime, mStopTime)) {
                return GlobalApplication.getInstance().getString(R.string.search_playback_file_fail);
            }
            Calendar from = (Calendar) (null == mPlayTime ? mStartTime : mPlayTime).clone();
            Calendar first = search.getFirstFileStartTime();
            Calendar last = search.getLastFileStopTime();
            // E.g. with files from 08:00:00 to 18:00:00, a play time of 07:30:00 starts at
            // 08:00:00, and a play time of 18:00:00 or later starts at 17:59:55.
            if (null != first && from.before(first)) {
                from.setTimeInMillis(first.getTimeInMillis());
            }
            if (null != last && !from.before(last)) {
                // past the end: the last 5 seconds still play
                from.setTimeInMillis(last.getTimeInMillis() - 5000);
            }
            if (!mWindowStruct.getPlayBack().startPlay(userID, channelNo, from, mStopTime,
                    mWindowStruct.getPlayViewItemContainer().getSurfaceView())) {
                return ErrorManager.getErrorString(ErrorManager.getInstace().getLastError());
            }
            mChannelInfo.setPlaying(true);
            return null;
        }

        @Override
        protected void onPostExecute(String failure) {
            mIsStartFinished = true;
            if (mIsStopRequested) {
                new StopTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (null != failure) {
                // A failed action leaves the queue by itself, without the stop callback.
                mWindowStruct.getPlayBackActionVector().remove(PlayBackPlayAction.this);
                showFailure(mWindowStruct, mDeviceInfo, mChannelInfo, failure);
                mPlayControl.onStartPlayBackFinish(mWindowStruct, mDeviceInfo, mChannelInfo, false, mNeedSearchFile);
            } else {
                mPlayControl.onStartPlayBackFinish(mWindowStruct, mDeviceInfo, mChannelInfo, true, mNeedSearchFile);
            }
        }
    }

    private class StopTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... params) {
            // Runs only after the start has ended, whether called from stopPlaying or from
            // StartTask.
            mWindowStruct.getPlayBack().stopPlay();
            mChannelInfo.setPlaying(false);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            mPlayControl.onStopPlayBackFinish(PlayBackPlayAction.this, true);
        }
    }
}
