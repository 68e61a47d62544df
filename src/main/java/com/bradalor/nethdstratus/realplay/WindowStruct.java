/*
 * Keeps the state of one play window: its container, one RealPlay and one PlayBack created with
 * it, the live and playback action queues, the window status, and flags for voice talk and stream
 * configuration. Callers get the queues themselves rather than copies and change them directly;
 * Vector synchronizes each single call, not a sequence of calls.
 */
package com.bradalor.nethdstratus.realplay;

import com.bradalor.nethdstratus.component.LiveViewItemContainer;
import com.bradalor.nethdstratus.devicemanager.ChannelInfo;
import com.bradalor.nethdstratus.playback.PlayBack;
import com.bradalor.nethdstratus.playback.PlayBackBaseAction;

import java.util.Vector;

/**
 * One on-screen window for its whole life: its view container, its live stream (RealPlay), its
 * playback, and the queue of actions on it (head = running, tail = newest request).
 */
public class WindowStruct {

    public enum WindowStatusEnum {
        IDLE, LOGINING, REQUEST_PLAYING, PLAYING, REQUEST_STOPING, PLAY_FAIL
    }

    private final LiveViewItemContainer mContainer;
    private final RealPlay mRealPlay = new RealPlay();
    private final PlayBack mPlayBack = new PlayBack();
    /**
     * The getter returns this same Vector, so callers' adds and removals change the window's
     * queue.
     */
    private final Vector<BaseAction> mLiveActionVector = new Vector<BaseAction>();
    private final Vector<PlayBackBaseAction> mPlayBackActionVector = new Vector<PlayBackBaseAction>();
    /**
     * Starts IDLE; only setWindowStatus changes it.
     */
    private WindowStatusEnum mWindowStatus = WindowStatusEnum.IDLE;
    private boolean mIsVoiceTalking = false;
    /**
     * Starts true and stays so until setStreamConfigSuccess reports otherwise.
     */
    private boolean mIsStreamConfigSuccess = true;

    public WindowStruct(LiveViewItemContainer container) {
        mContainer = container;
    }

    public LiveViewItemContainer getPlayViewItemContainer() {
        return mContainer;
    }

    public RealPlay getRealPlay() {
        return mRealPlay;
    }

    public PlayBack getPlayBack() {
        return mPlayBack;
    }

    public Vector<BaseAction> getLiveActionVector() {
        return mLiveActionVector;
    }

    public Vector<PlayBackBaseAction> getPlayBackActionVector() {
        return mPlayBackActionVector;
    }

    public WindowStatusEnum getWindowStatus() {
        return mWindowStatus;
    }

    public void setWindowStatus(WindowStatusEnum status) {
        mWindowStatus = status;
    }

    public boolean isVoiceTalking() {
        return mIsVoiceTalking;
    }

    public void setIsVoiceTalking(boolean isTalking) {
        mIsVoiceTalking = isTalking;
    }

    public void setStreamConfigSuccess(boolean isSuccess) {
        mIsStreamConfigSuccess = isSuccess;
    }

    /** The channel of the running action while the window plays, else null. */
    public ChannelInfo getLivePlayingChannelInfo() {
        // The isEmpty check keeps get(0) from throwing, because a window can be PLAYING while its
        // queue has been emptied.
        if (mWindowStatus != WindowStatusEnum.PLAYING || mLiveActionVector.isEmpty()) {
            return null;
        }
        return mLiveActionVector.get(0).getChannel();
    }
}
