package com.bradalor.nethdstratus.playback;

import com.bradalor.nethdstratus.devicemanager.ChannelInfo;
import com.bradalor.nethdstratus.devicemanager.DeviceInfo;
import com.bradalor.nethdstratus.global.GlobalAppManager;
import com.bradalor.nethdstratus.realplay.WindowStruct;

import java.util.Calendar;
import java.util.Vector;

/**
 * Runs the playback actions of each window through its action queue: the head is the running
 * action, the tail the newest request, and requests in between are dropped. All calls and
 * listener callbacks are on the UI thread.
 */
public class PlayBackControl {

    private final FileSearch mFileSearch = new FileSearch();
    private OnPlayActionListener mPlayActionListener;

    /** The search whose files the last play action found. */
    public FileSearch getFileSearch() {
        return mFileSearch;
    }

    /**
     * Queues a playback of the channel's recordings between start and stop from playTime (null: from
     * the first recording), logging the device in first when it is not; a running action is stopped
     * first. needSearchFile searches the recordings of the range first.
     */
    public void startPlayBack(WindowStruct w, DeviceInfo device, ChannelInfo channel, Calendar start,
            Calendar stop, Calendar playTime, boolean needSearchFile) {
        // keeps the idle logout away from a device the user is using
        GlobalAppManager.getInstance().getDeviceManager().setLastDeviceActionTime();
        Vector<PlayBackBaseAction> vector = w.getPlayBackActionVector();
        // A user ID of -1 means the device is not logged in. A login action is queued instead, and
        // it queues the play action itself once the login succeeds.
        if (-1 == device.getUserID()) {
            vector.add(new PlayBackLoginAction(this, w, device, channel, start, stop, playTime, needSearchFile));
        } else {
            vector.add(new PlayBackPlayAction(this, w, device, channel, start, stop, playTime, needSearchFile));
        }
        // When the new request is alone in the queue, nothing is running, so it starts now.
        // Otherwise the head keeps running until its stop ends. onStopPlayBackFinish then removes
        // it and runs the newest request.
        if (1 == vector.size()) {
            runAction(vector.get(0));
        } else {
            // Only the running head and the newest request are kept. For example, head, A, B, new
            // becomes head, new.
            while (vector.size() > 2) {
                vector.remove(1);
            }
            vector.get(0).stopPlaying();
        }
    }

    /** Stops the running action and drops the queued ones. */
    public void stopPlayBack(WindowStruct w) {
        Vector<PlayBackBaseAction> vector = w.getPlayBackActionVector();
        // The head stays queued until its stop ends. onStopPlayBackFinish then removes it and
        // finds nothing left to run.
        while (vector.size() > 1) {
            vector.remove(1);
        }
        if (!vector.isEmpty()) {
            vector.get(0).stopPlaying();
        }
    }

    void onStartPlayBackFinish(WindowStruct w, DeviceInfo device, ChannelInfo channel, boolean isSuccess,
            boolean isNeedSearchFile) {
        if (null != mPlayActionListener) {
            mPlayActionListener.onStartPlayBackFinish(w, device, channel, isSuccess, isNeedSearchFile);
        }
    }

    /** An action has ended: it leaves the queue and the next queued one runs. */
    void onStopPlayBackFinish(PlayBackBaseAction action, boolean isSuccess) {
        WindowStruct w = action.getWindowStruct();
        // The action is removed by identity. Whatever is head afterwards is the request that
        // arrived last.
        w.getPlayBackActionVector().remove(action);
        if (null != mPlayActionListener) {
            mPlayActionListener.onStopPlayBackFinish(w, action.getDevice(), action.getChannel(), isSuccess);
        }
        if (!w.getPlayBackActionVector().isEmpty()) {
            runAction(w.getPlayBackActionVector().get(0));
        }
    }

    /**
     * A login action logs in; any other action plays.
     */
    private void runAction(PlayBackBaseAction action) {
        if (action instanceof PlayBackLoginAction) {
            action.deviceLogin();
        } else {
            action.startPlaying();
        }
    }

    public void setOnPlayActionListener(OnPlayActionListener onPlayActionListener) {
        mPlayActionListener = onPlayActionListener;
    }

    public interface OnPlayActionListener {

        void onStopPlayBackFinish(WindowStruct window, DeviceInfo device, ChannelInfo channel, boolean isSuccess);

        void onStartPlayBackFinish(WindowStruct window, DeviceInfo device, ChannelInfo channel, boolean isSuccess,
                boolean isNeedSearchFile);
    }
}
