/*
 * Plays one channel's recordings by time and decodes the stream locally. startPlay opens an SDK
 * playback handle, registers mDataCallBack and sends PLAYSTART. The SDK then calls back on its own
 * thread: a system header (re)opens a Player port on the surface, and later packets are fed to
 * that port. The object monitor guards the handle and status. mPlayerLock guards the port, player
 * and surface that the data thread shares. Pause, resume, position and OSD time all act on the
 * current handle.
 */
package com.bradalor.nethdstratus.playback;

import android.util.Log;

import com.bradalor.nethdstratus.component.CustomSurfaceView;
import com.bradalor.nethdstratus.global.GlobalAppManager;
import com.bradalor.nethdstratus.util.ErrorManager;
import com.bradalor.nethdstratus.util.Utility;
import com.hikvision.netsdk.HCNetSDK;
import com.hikvision.netsdk.INT_PTR;
import com.hikvision.netsdk.NET_DVR_TIME;
import com.hikvision.netsdk.PlaybackCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

import org.MediaPlayer.PlayM4.Player;

/**
 * Plays one channel's recordings by time into a surface view. Status: 0 stopped, 1 playing,
 * 2 paused. Every failure leaves its code in ErrorManager.
 */
public class PlayBack {

    private static final String TAG = "PlayBack";
    /**
     * Stream buffer size handed to openStream: 2 MiB.
     */
    private static final int PLAYBUF_SIZE = 2 * 1024 * 1024;

    /**
     * -1 means no playback session; isPlaying tests this.
     */
    private int mPlayHandle = -1;
    private int mStatus = 0;
    /** Player port and surface, touched by the SDK data thread: guarded by mPlayerLock. */
    private final Object mPlayerLock = new Object();
    /**
     * -1 means no open player port, and the data callback then drops non-header packets.
     */
    private int mPlayPort = -1;
    private Player mPlaySDK;
    private CustomSurfaceView mSurfaceView;

    private final PlaybackCallBack mDataCallBack = new PlaybackCallBack() {
        @Override
        public void fPlayDataCallBack(int handle, int dataType, byte[] buf, int size) {
            synchronized (mPlayerLock) {
                // A system header starts a stream, so any open port is closed and a new one is
                // opened from this header; data before the first header is dropped.
                if (HCNetSDK.NET_DVR_SYSHEAD == dataType) {
                    closePlayer();
                    openPlayer(buf, size);
                } else if (mPlayPort != -1) {
                    mPlaySDK.inputData(mPlayPort, buf, size);
                }
            }
        }
    };

    public synchronized boolean startPlay(int userID, int channelNo, Calendar startTime, Calendar stopTime,
            CustomSurfaceView surfaceView) {
        // Ends any previous session first, so one instance plays one recording at a time.
        stopPlay();
        synchronized (mPlayerLock) {
            mSurfaceView = surfaceView;
            // The player comes from GlobalAppManager.
            mPlaySDK = GlobalAppManager.getInstance().getPlaySDKInstance();
        }
        HCNetSDK sdk = HCNetSDK.getInstance();
        // toNetTime converts the calendars to the SDK's 1-based months.
        int handle = sdk.NET_DVR_PlayBackByTime(userID, channelNo, toNetTime(startTime), toNetTime(stopTime));
        if (-1 == handle) {
            return fail("NET_DVR_PlayBackByTime");
        }
        // Stored before the next calls so the stopPlay below can end the session.
        mPlayHandle = handle;
        if (!sdk.NET_DVR_SetPlayDataCallBack(handle, mDataCallBack)
                || !sdk.NET_DVR_PlayBackControl(handle, HCNetSDK.NET_DVR_PLAYSTART, 0, null)) {
            // Read before stopPlay, whose SDK call could overwrite the last error, and recorded
            // afterwards.
            int error = sdk.NET_DVR_GetLastError();
            stopPlay();
            ErrorManager.getInstace().setLastError(error);
            return false;
        }
        // Becomes 1 only after PLAYSTART succeeded.
        mStatus = 1;
        return true;
    }

    public void stopPlay() {
        // The handle is taken and cleared under the monitor, so a second stopPlay finds -1 and
        // skips the SDK stop.
        int handle;
        synchronized (this) {
            handle = mPlayHandle;
            mPlayHandle = -1;
            mStatus = 0;
        }
        // A failed stop is logged and recorded, but the player is still closed below.
        if (-1 != handle && !HCNetSDK.getInstance().NET_DVR_StopPlayBack(handle)) {
            fail("NET_DVR_StopPlayBack");
        }
        // The player is closed under mPlayerLock, after the SDK session has ended.
        synchronized (mPlayerLock) {
            closePlayer();
        }
    }

    public synchronized boolean pause() {
        if (!control(HCNetSDK.NET_DVR_PLAYPAUSE, null)) {
            return false;
        }
        // The status changes only when the control call succeeded; resume does the same.
        mStatus = 2;
        return true;
    }

    public synchronized boolean resume() {
        if (!control(HCNetSDK.NET_DVR_PLAYRESTART, null)) {
            return false;
        }
        mStatus = 1;
        return true;
    }

    /** True from a successful start until stop, also while paused. */
    public synchronized boolean isPlaying() {
        return -1 != mPlayHandle;
    }

    public synchronized int getPlayBackStatus() {
        return mStatus;
    }

    /** 0..99 progress, 100 played to the end, 200 network error (also when the position is unknown). */
    public synchronized int getPlaybackPos() {
        INT_PTR pos = new INT_PTR();
        // A failed call returns 200 and also records the error.
        return control(HCNetSDK.NET_DVR_PLAYGETPOS, pos) ? pos.iValue : 200;
    }

    /** The time of the picture shown now, or null. */
    public synchronized Calendar getOSDTime() {
        NET_DVR_TIME osd = new NET_DVR_TIME();
        // With no session the handle is -1, so this call fails, records the error and returns
        // null.
        if (!HCNetSDK.getInstance().NET_DVR_GetPlayBackOsdTime(mPlayHandle, osd)) {
            fail("NET_DVR_GetPlayBackOsdTime");
            return null;
        }
        return Utility.netSDKTimeToCalendar(osd);
    }

    public boolean openSound() {
        synchronized (mPlayerLock) {
            // Sound can start only once a port is open, that is after the system header has
            // arrived.
            return -1 != mPlayPort && mPlaySDK.playSound(mPlayPort);
        }
    }

    /** Writes the picture shown now as a JPEG file. */
    public boolean capturePictrue(File jpgFile) {
        byte[] jpeg;
        Player.MPInteger size = new Player.MPInteger();
        synchronized (mPlayerLock) {
            Player.MPInteger width = new Player.MPInteger();
            Player.MPInteger height = new Player.MPInteger();
            if (-1 == mPlayPort || !mPlaySDK.getPictureSize(mPlayPort, width, height)) {
                return false;
            }
            // Output capacity of width*height*5 bytes; for 1280x720 that is 4,608,000. size
            // receives the JPEG length actually written.
            jpeg = new byte[width.value * height.value * 5];
            if (!mPlaySDK.getJPEG(mPlayPort, jpeg, jpeg.length, size)) {
                return false;
            }
        }
        // The file is written after the lock is released, so the data thread is not held up by the
        // write.
        try (FileOutputStream out = new FileOutputStream(jpgFile)) {
            // Only the encoded bytes are written, not the whole buffer.
            out.write(jpeg, 0, size.value);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "capture: " + e);
            return false;
        }
    }

    private boolean control(int command, INT_PTR out) {
        // fail always returns false, so a failed call records its error and still yields false.
        return HCNetSDK.getInstance().NET_DVR_PlayBackControl(mPlayHandle, command, 0, out)
                || fail("NET_DVR_PlayBackControl " + command);
    }

    /**
     * Returns false so callers can write return fail(...).
     */
    private boolean fail(String what) {
        int error = HCNetSDK.getInstance().NET_DVR_GetLastError();
        Log.e(TAG, what + " failed, error: " + error);
        ErrorManager.getInstace().setLastError(error);
        return false;
    }

    private void openPlayer(byte[] header, int size) {
        // The surface view is told the port even when it is -1.
        mPlayPort = mPlaySDK.getPort();
        mSurfaceView.setPort(mPlayPort);
        if (-1 == mPlayPort) {
            return;
        }
        // If either step fails the port is released, and the view is reset to -1 and not playing.
        if (!mPlaySDK.openStream(mPlayPort, header, size, PLAYBUF_SIZE)
                || !mPlaySDK.play(mPlayPort, mSurfaceView.getHolder())) {
            closePlayer();
            return;
        }
        mSurfaceView.setIsPlaying(true);
    }

    /**
     * Callers hold mPlayerLock.
     */
    private void closePlayer() {
        if (mPlayPort != -1) {
            // Stop, close the stream, then free the port.
            mPlaySDK.stop(mPlayPort);
            mPlaySDK.closeStream(mPlayPort);
            mPlaySDK.freePort(mPlayPort);
            mPlayPort = -1;
        }
        if (null != mSurfaceView) {
            mSurfaceView.setPort(-1);
            mSurfaceView.setIsPlaying(false);
        }
    }

    private static NET_DVR_TIME toNetTime(Calendar c) {
        NET_DVR_TIME t = new NET_DVR_TIME();
        t.dwYear = c.get(Calendar.YEAR);
        // Calendar months run 0 to 11 and the SDK's run 1 to 12, so March (2) becomes 3.
        t.dwMonth = c.get(Calendar.MONTH) + 1;
        t.dwDay = c.get(Calendar.DAY_OF_MONTH);
        t.dwHour = c.get(Calendar.HOUR_OF_DAY);
        t.dwMinute = c.get(Calendar.MINUTE);
        t.dwSecond = c.get(Calendar.SECOND);
        return t;
    }
}
