/*
 * Queues login and live-view requests per window and moves each window's status through them. Each
 * request appends a LoginAction or LiveAction to the window's live action vector. Index 0 is the
 * action that these methods start, stop or log in, and later entries wait behind it. Depending on
 * the current WindowStatusEnum, a request either acts on the head at once or asks the head to
 * stop, trimming the queue so that only the head and the newest request remain. Start results come
 * back through onLiveStartFinish to the listener set by setOnPlayActionListener.
 */
package com.bradalor.nethdstratus.realplay;

import android.graphics.PixelFormat;
import android.view.View;

import com.bradalor.nethdstratus.R;
import com.bradalor.nethdstratus.devicemanager.ChannelInfo;
import com.bradalor.nethdstratus.devicemanager.DeviceInfo;
import com.bradalor.nethdstratus.global.GlobalAppManager;
import com.bradalor.nethdstratus.global.GlobalApplication;
import com.bradalor.nethdstratus.util.Utility;

import java.util.Vector;

public class PlayControl {
    private String TAG = "PlayControl";
    /** 实时预览界面对象 */
    private RealPlayActivity mRealActivity = null;
    /** 播放回调 */
    private OnPlayActionListener mPlayActionListener;

    /**
     * 构造方法
     *
     * @param activity 实时监控界面
     */
    public PlayControl(RealPlayActivity activity) {
        mRealActivity = activity;
    }

    public RealPlayActivity getRealPlayActivity() {
        return mRealActivity;
    }

    /**
     * 设备登录
     *
     * @param w        窗口对象信息
     * @param device   设备对象
     * @param channel  通道对象
     */
    public void loginDevice(WindowStruct w, DeviceInfo device, ChannelInfo channel) {
        // Returns while the window is already logging in or the device manager reports a logout,
        // so a second login is never queued while one is running.
        if (w.getWindowStatus() == WindowStruct.WindowStatusEnum.LOGINING ||
                GlobalAppManager.getInstance().getDeviceManager().isLogoutDevice()) {
            return;
        }
        //更新操作时间
        GlobalAppManager.getInstance().getDeviceManager().setLastDeviceActionTime();

        // The spinner and surface are shown before any queue work, so there is feedback even when
        // the request only waits behind the head.
        w.getPlayViewItemContainer().getRefreshImageView().setVisibility(View.INVISIBLE);
        w.getPlayViewItemContainer().getProgressBar().setVisibility(View.VISIBLE);
        w.getPlayViewItemContainer().getSurfaceView().setVisibility(View.VISIBLE);

        Vector<BaseAction> liveActionVector = w.getLiveActionVector();
        // The new login always goes to the tail; the switch below decides whether it runs now or
        // waits.
        liveActionVector.add(new LoginAction(this, w, device, channel));

        switch (w.getWindowStatus()) {
            case REQUEST_PLAYING:
            case PLAYING:
            case REQUEST_STOPING:
                {
                    // Drops every entry between the head and the newest request. Example: [A, B,
                    // C, Login] loses B and C and becomes [A, Login], so only the latest request
                    // waits for A to end.
                    if (liveActionVector.size() > 2) {
                        Vector<BaseAction> tobeRemoved = new Vector<BaseAction>();
                        for (int i = 1; i < liveActionVector.size() - 1; i++) {
                            tobeRemoved.add(liveActionVector.get(i));
                        }
                        liveActionVector.removeAll(tobeRemoved);
                    }
                    //需要停止视频
                    if (w.getWindowStatus() == WindowStruct.WindowStatusEnum.PLAYING ||
                            w.getWindowStatus() == WindowStruct.WindowStatusEnum.REQUEST_PLAYING) {
                        // Only PLAYING and REQUEST_PLAYING stop the head here. In REQUEST_STOPING
                        // a stop is already under way, and the login simply waits at index 1.
                        BaseAction action = liveActionVector.get(0);
                        Utility.updateOSD(w, action.getDevice(), action.getChannel(),
                                R.string.stop_play);
                        action.stopPlaying();
                    }
                }
                break;
            case PLAY_FAIL:
            case IDLE:
                {
                    //标识启动视频的真实状态
                    w.setStreamConfigSuccess(true);
                    // LOGINING is set before deviceLogin runs, so any loginDevice, startLivePlay
                    // or stopLivePlay call made in the meantime returns early.
                    w.setWindowStatus(WindowStruct.WindowStatusEnum.LOGINING);
                    String str = GlobalApplication.getInstance().getResources()
                            .getString(R.string.request_login_device);
                    w.getPlayViewItemContainer().getWindowInfoText()
                            .setText(device.getName() + " " + str);
                    w.getPlayViewItemContainer().getWindowInfoText().requestLayout();
                    //只保留最新加入的操作
                    if (liveActionVector.size() > 1) {
                        Vector<BaseAction> tobeRemoved = new Vector<BaseAction>();
                        // Removes indices 0 through size-2. Example: [A, B, Login] becomes
                        // [Login], so the head is the login just queued.
                        for (int i = 0; i < liveActionVector.size() - 1; i++) {
                            tobeRemoved.add(liveActionVector.get(i));
                        }
                        liveActionVector.removeAll(tobeRemoved);
                    }
                    // The login starts on the new head without a stop, because in this branch no
                    // head action is stopped first.
                    liveActionVector.get(0).deviceLogin();
                    break;
                }
            // Any other status leaves the login queued without acting on it.
            default:
                break;
        }
    }

    /**
     * 开启实时视频
     *
     * @param w 窗口对象
     * @param device 设备对象
     * @param channel 通道对象
     */
    public void startLivePlay(WindowStruct w, DeviceInfo device, ChannelInfo channel) {
        // Same guard as loginDevice: no live request is accepted during a login or a device
        // logout.
        if (w.getWindowStatus() == WindowStruct.WindowStatusEnum.LOGINING ||
                GlobalAppManager.getInstance().getDeviceManager().isLogoutDevice()) {
            return;
        }
        //更新操作时间
        GlobalAppManager.getInstance().getDeviceManager().setLastDeviceActionTime();
        w.getPlayViewItemContainer().getProgressBar().setVisibility(View.VISIBLE);
        // 显示正在请求
        if (w.getWindowStatus() == WindowStruct.WindowStatusEnum.IDLE ||
                w.getWindowStatus() == WindowStruct.WindowStatusEnum.PLAY_FAIL) {
            // An idle or failed window is switched to REQUEST_PLAYING before the switch runs, so
            // it takes the REQUEST_PLAYING branch below.
            w.setWindowStatus(WindowStruct.WindowStatusEnum.REQUEST_PLAYING);
            Utility.updateOSD(w, device, channel, R.string.request_start_realplay);
        }
        //标识启动视频的真实状态
        w.setStreamConfigSuccess(true);
        w.getPlayViewItemContainer().getRefreshImageView().setVisibility(View.INVISIBLE);
        w.getPlayViewItemContainer().getProgressBar().setVisibility(View.VISIBLE);
        w.getPlayViewItemContainer().getSurfaceView().setVisibility(View.VISIBLE);
        // Sets the surface holder to a translucent pixel format before the new action can draw
        // into it.
        w.getPlayViewItemContainer().getSurfaceView().getHolder().setFormat(
                PixelFormat.TRANSLUCENT);
        Vector<BaseAction> liveActionVector = w.getLiveActionVector();
        liveActionVector.add(new LiveAction(this, w, device, channel));
        switch (w.getWindowStatus()) {
            case REQUEST_PLAYING:
                {
                    // Trimmed as in loginDevice, to at most [head, newest].
                    if (liveActionVector.size() > 2) {
                        Vector<BaseAction> tobeRemoved = new Vector<BaseAction>();
                        for (int i = 1; i < liveActionVector.size() - 1; i++) {
                            tobeRemoved.add(liveActionVector.get(i));
                        }
                        liveActionVector.removeAll(tobeRemoved);
                    }
                    // Two entries mean an older action is at the head, so it is stopped and the
                    // new one waits. One entry means the queue was empty before this call, so the
                    // new action starts at once. Example: a fresh IDLE window with an empty queue
                    // reaches size 1 and calls startPlaying.
                    if (liveActionVector.size() == 2) {
                        liveActionVector.get(0).stopPlaying();
                    } else if (liveActionVector.size() == 1) {
                        liveActionVector.get(0).startPlaying();
                    }
                }
                break;
            case PLAYING:
            case REQUEST_STOPING:
                {
                    if (liveActionVector.size() > 2) {
                        Vector<BaseAction> tobeRemoved = new Vector<BaseAction>();
                        for (int i = 1; i < liveActionVector.size() - 1; i++) {
                            tobeRemoved.add(liveActionVector.get(i));
                        }
                        liveActionVector.removeAll(tobeRemoved);
                    }
                    // While playing, the head is stopped. In REQUEST_STOPING the stop is already
                    // running, and the new action just waits.
                    if (WindowStruct.WindowStatusEnum.PLAYING == w.getWindowStatus()) {
                        liveActionVector.get(0).stopPlaying();
                    }
                }
                break;
            case PLAY_FAIL:
            case IDLE:
                {
                    liveActionVector.clear();
                    w.getPlayViewItemContainer().getRefreshImageView().setVisibility(View.INVISIBLE);
                    w.getPlayViewItemContainer().getProgressBar().setVisibility(View.INVISIBLE);
                    w.getPlayViewItemContainer().getSurfaceView().setVisibility(View.INVISIBLE);
                }
                break;
            default:
                break;
        }

    }

    /**
     * 终止视频播放
     *
     * @param w 终止窗口对象
     */
    public void stopLivePlay(WindowStruct w) {
        // Returns when there is nothing to stop (IDLE, PLAY_FAIL), a stop is already pending
        // (REQUEST_STOPING) or a login is running.
        if (w.getWindowStatus() == WindowStruct.WindowStatusEnum.LOGINING ||
                w.getWindowStatus() == WindowStruct.WindowStatusEnum.REQUEST_STOPING
                || w.getWindowStatus() == WindowStruct.WindowStatusEnum.IDLE ||
                w.getWindowStatus() == WindowStruct.WindowStatusEnum.PLAY_FAIL){
            return;
        }
        //标识启动视频的真实状态
        w.setStreamConfigSuccess(true);
        w.getPlayViewItemContainer().getProgressBar().setVisibility(View.VISIBLE);
        if (w.isVoiceTalking()) {
            // With two-way talk open, the activity's async task handles both closing the talk and
            // stopping the preview; the queue is not touched here.
            mRealActivity.new CloseTwoWayTalkAndStopLivePlayTask(w).execute(null,null,null);
        }else {
            Vector<BaseAction> liveActionVector = w.getLiveActionVector();
            if (liveActionVector.size() > 1) {
                Vector<BaseAction> tobeRemoved = new Vector<BaseAction>();
                // This loop runs to the last index, so unlike the start paths it discards every
                // pending request and keeps only the head. Example: [A, B, C] becomes [A].
                for (int i = 1; i < liveActionVector.size(); i++) {
                    tobeRemoved.add(liveActionVector.get(i));
                }
                liveActionVector.removeAll(tobeRemoved);
            }
            // Expects at least one entry; get(0) throws on an empty vector.
            BaseAction action = liveActionVector.get(0);
            Utility.updateOSD(w, action.getDevice(), action.getChannel(), R.string.stop_play);
            action.stopPlaying();
        }
    }

    /**
     * 视频加载完成，触发回调
     *
     * @param w        窗口对象
     * @param device   设备对象
     * @param channel  通道对象
     * @param isSuccess 加载状态
     */
    public synchronized void onLiveStartFinish(WindowStruct w, DeviceInfo device,
            ChannelInfo channel, boolean isSuccess) {
        // Synchronized, so concurrent start reports reach the listener one at a time.
        // setOnPlayActionListener must have been called first, or this throws
        // NullPointerException.
        this.mPlayActionListener.onStartLiveFinish(w, device, channel, isSuccess);
    }

    /**
     * 设置播放listener
     *
     * @param onPlayActionListener 播放回调
     */
    public void setOnPlayActionListener(OnPlayActionListener onPlayActionListener) {
        this.mPlayActionListener = onPlayActionListener;
    }

    /**
     * 播放回调interface
     */
    public interface OnPlayActionListener {

        void onStartLiveFinish(WindowStruct w, DeviceInfo device, ChannelInfo channel,
                boolean isSuccess);
    }
}
