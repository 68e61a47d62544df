/*
 * Starts and stops two-way voice talk for the selected live window through a VoiceTalkManager.
 * Open and close requests are debounced with two flags and a 3-second reset timer posted on the
 * activity's live handler. Requests that get past the debounce run as the activity's HandleTask
 * with the open or close two-way talk action. Each window records whether it is talking through
 * setIsVoiceTalking.
 */
package com.bradalor.nethdstratus.realplay;

import android.os.Handler;

import com.bradalor.nethdstratus.R;
import com.bradalor.nethdstratus.component.LandscapeToolbar;
import com.bradalor.nethdstratus.global.GlobalApplication;
import com.bradalor.nethdstratus.voiceTalk.VoiceTalkManager;

import java.util.List;

/**
 * Description:语音对讲控制
 *
 */
public class VoiceTalkControl {

    private String TAG = "VoiceTalkControl";
    /** 监控视频 */
    private RealPlayActivity mActivity;
    /** voicetalk管理类 */
    private VoiceTalkManager mVoiceTalkManager;
    /** 是否正在对讲 */
    private boolean mIsVoiceTalkRunning = false;
    /** 判断是否正在对讲 */
    private boolean mIsVoiceTalkJudgeRunning = false;
    /** handler */
    private Handler mHandler;
    /** 横屏控制条 */
    private LandscapeToolbar mLandControlbar;

    /**
     * 构造方法
     * 
     * @param activity
     *            监控界面
     */
    public VoiceTalkControl(RealPlayActivity activity) {
        mActivity = activity;
        // The reset timers run on this handler, which comes from the activity.
        mHandler = activity.getLiveHandler();
        mVoiceTalkManager = new VoiceTalkManager(activity);
        mLandControlbar = (LandscapeToolbar) activity
                .findViewById(R.id.landscape_liveview_control_frame);
    }

    /**
     * 获取语音管理类
     * 
     * @return
     */
    public VoiceTalkManager getVoiceTalkManager() {
        return mVoiceTalkManager;
    }

    /**
     * 双向对讲开启
     * 
     * @param w
     *            选中窗口
     * @return
     */
    public boolean startTwoWayTalk(WindowStruct w) {
        boolean succ = false;
        // Needs a window with at least one queued action and an open preview handle; otherwise it
        // returns false and leaves the window's talk flag alone.
        if (null != w
                && w.getLiveActionVector().size() >= 1
                && w.getRealPlay().isPlaying()) {
            // Talk is opened with the login ID of the head action's device.
            int loginid = w.getLiveActionVector().get(0).getDevice().getUserID();

            succ = mVoiceTalkManager.startVoiceTalk(loginid, 1);
            // The window's flag stores the result whether the start succeeded or failed.
            w.setIsVoiceTalking(succ);
        }
        return succ;
    }

    /**
     * 打开通话
     * 
     * @param w
     *            选中窗口
     */
    public void requestOpenVoiceTalk(final WindowStruct w) {
        // Only a PLAYING window can request talk.
        if (WindowStruct.WindowStatusEnum.PLAYING == w.getWindowStatus()) {
            if (isVoiceTalkRunning()) { // 正在对讲
                if (!isVoiceJudgeRunning()) { // 没有计时
                    // Example: two requests within 3 seconds while the running flag is set post a
                    // single timer. After it fires, both flags are false and the next request
                    // starts a HandleTask.
                    setVoiceJudgeRunning(true);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // 3秒后将对讲状态复位
                            setVoiceJudgeRunning(false);
                            setVoiceTalkRunning(false);
                        }
                    }, 3 * 1000);
                }
            } else { // 没有通道对讲
                mActivity.new HandleTask(
                        RealPlayActivity.LIVE_TASK_ACTION.OPEN_TWOWAY_VOICE_TALK, w)
                        .execute(null, null, null);
            }
        }
    }

    /**
     * 关闭通话
     * 
     * @param w
     *            选中窗口
     */
    public void requestCloseVoiceTalk(final WindowStruct w) {

        // Same debounce as requestOpenVoiceTalk, but without the PLAYING check.
        if (isVoiceTalkRunning()) { // 正在对讲
            if (!isVoiceJudgeRunning()) { // 没有计时
                setVoiceJudgeRunning(true);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // 3秒后将对讲状态复位
                        setVoiceJudgeRunning(false);
                        setVoiceTalkRunning(false);
                    }
                }, 3 * 1000);
            }
        } else { // 没有通道对讲
            mActivity.new HandleTask(
                    RealPlayActivity.LIVE_TASK_ACTION.CLOSE_TWOWAY_VOICE_TALK, w)
                    .execute(null, null, null);
        }
    }

    /**
     * 双向对讲关闭
     * 
     * @param list 窗口集合
     */
    public void closeTwoWayTalk(List<WindowStruct> list) {
        // Does nothing unless the manager reports an active talk. When it does, every window in
        // the list is marked as not talking, not just the one that opened the talk.
        if (mVoiceTalkManager.isTalking()) {
            mVoiceTalkManager.stopVoiceTalk();
            for (WindowStruct struct : list) {
                struct.setIsVoiceTalking(false);
            }
        }
    }

    /**
     * 设置是否正在语音对讲
     * 
     * @param isRunning
     */
    public void setVoiceTalkRunning(boolean isRunning) {
        mIsVoiceTalkRunning = isRunning;
    }

    /**
     * 是否正在语音对讲
     * 
     * @return
     */
    public boolean isVoiceTalkRunning() {
        return mIsVoiceTalkRunning;
    }

    /**
     * 设置是否正在语音对讲判定
     * 
     * @param isRunning
     */
    public void setVoiceJudgeRunning(boolean isRunning) {
        mIsVoiceTalkJudgeRunning = isRunning;
    }

    /**
     * 是否正在语音对讲判定
     * 
     * @return
     */
    public boolean isVoiceJudgeRunning() {
        return mIsVoiceTalkJudgeRunning;
    }

    /**
     * 设置语音显示
     * 
     * @param select
     */
    public void setVoiceTalkSelected(boolean select) {
        GlobalApplication.getInstance().isLandScape();
    }

    /**
     * 获取横屏控制条
     * 
     * @return
     */
    public LandscapeToolbar getLandscapeControlbar() {
        return mLandControlbar;
    }
}
