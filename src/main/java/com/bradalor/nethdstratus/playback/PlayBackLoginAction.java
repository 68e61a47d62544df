/*
 * Logs a device in on a pool thread as the head of a window's action queue, then passes the same
 * request to PlayBackControl.startPlayBack, which queues a PlayBackPlayAction for the now
 * logged-in device. PlayBackControl runs it through deviceLogin; startPlaying is empty because
 * this action never plays. stopPlaying only sets a flag, which is read when the login returns on
 * the UI thread. A stopped login reports itself ended so the next queued action runs; otherwise
 * the action takes itself out of the queue before it either shows the failure or queues the
 * playback.
 */
package com.bradalor.nethdstratus.playback;

import android.os.AsyncTask;

import com.bradalor.nethdstratus.devicemanager.ChannelInfo;
import com.bradalor.nethdstratus.devicemanager.DeviceInfo;
import com.bradalor.nethdstratus.devicemanager.DeviceInfo.DEVICE_STATUS_ENUM;
import com.bradalor.nethdstratus.devicemanager.DeviceManager;
import com.bradalor.nethdstratus.global.GlobalAppManager;
import com.bradalor.nethdstratus.realplay.WindowStruct;
import com.bradalor.nethdstratus.util.ErrorManager;
import com.hikvision.netsdk.HCNetSDK;

import java.util.Calendar;

/**
 * Logs the device in off the UI thread, then queues the playback of the channel (unless stopped
 * meanwhile).
 */
public class PlayBackLoginAction extends PlayBackBaseAction {

    private final Calendar mStartTime;
    private final Calendar mStopTime;
    private final Calendar mPlayTime;
    private final boolean mNeedSearchFile;
    /**
     * Written by stopPlaying and read in onPostExecute, both on the UI thread; the login itself is
     * not cut short, so the flag only decides what happens once it returns.
     */
    private boolean mIsStopRequested = false;

    public PlayBackLoginAction(PlayBackControl control, WindowStruct struct, DeviceInfo device, ChannelInfo channel,
            Calendar start, Calendar stop, Calendar playTime, boolean needSearchFile) {
        super(control, struct, device, channel);
        mStartTime = start;
        mStopTime = stop;
        mPlayTime = playTime;
        mNeedSearchFile = needSearchFile;
    }

    @Override
    public void deviceLogin() {
        new LoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void startPlaying() {
    }

    @Override
    public void stopPlaying() {
        mIsStopRequested = true;
    }

    private class LoginTask extends AsyncTask<Object, Object, DEVICE_STATUS_ENUM> {

        @Override
        protected DEVICE_STATUS_ENUM doInBackground(Object... params) {
            DEVICE_STATUS_ENUM ret = mDeviceInfo.login();
            // On success the device manager stores the device and rebuilds its channels, which is
            // why the channel is looked up again in onPostExecute.
            if (DEVICE_STATUS_ENUM.SUCC == ret) {
                GlobalAppManager.getInstance().getDeviceManager().modifyDevice(mDeviceInfo);
                GlobalAppManager.getInstance().getDeviceManager().reCreateDeviceChannels(mDeviceInfo);
            }
            // Runs whatever the login result was.
            mDeviceInfo.refreshLastActionTime();
            return ret;
        }

        @Override
        protected void onPostExecute(DEVICE_STATUS_ENUM ret) {
            if (mIsStopRequested) {
                mPlayControl.onStopPlayBackFinish(PlayBackLoginAction.this, true);
                return;
            }
            // Removed before startPlayBack is called, so the new play action finds an empty queue
            // and runs at once (size 1); left in, the new action would sit behind this finished
            // one.
            mWindowStruct.getPlayBackActionVector().remove(PlayBackLoginAction.this);
            // The channel lists may have been rebuilt by the login, so the passed channel is
            // mapped again; a null result is reported as a channel error.
            ChannelInfo channel = DeviceManager.getCurrentChannel(mChannelInfo);
            if (DEVICE_STATUS_ENUM.FAIL == ret || null == channel) {
                int error = DEVICE_STATUS_ENUM.FAIL == ret ? mDeviceInfo.getLastErrorCode()
                        : HCNetSDK.NET_DVR_CHANNEL_ERROR;
                PlayBackPlayAction.showFailure(mWindowStruct, mDeviceInfo, mChannelInfo,
                        ErrorManager.getErrorString(error));
                mPlayControl.onStartPlayBackFinish(mWindowStruct, mDeviceInfo, mChannelInfo, false, mNeedSearchFile);
            } else {
                mPlayControl.startPlayBack(mWindowStruct, mDeviceInfo, channel, mStartTime, mStopTime, mPlayTime,
                        mNeedSearchFile);
            }
        }
    }
}
