/*
 * Runs the live-view screen. On the first start it logs in every stored device on its own thread,
 * waits for all of them, and then reopens the channels that were selected before. Clicks on the
 * toolbar and the landscape bar open or close the PTZ, quality, alarm-output and two-way-talk
 * panels; opening one panel closes the others. Each panel's open state lives in its manager, while
 * this class keeps the cross-panel flags, such as whether PTZ forced single-window mode and the
 * delayed-PTZ counters. Device work runs in AsyncTasks whose onPostExecute changes the UI only if
 * the target window or channel still matches. In landscape, a polling task counts down and hides
 * the controls after a period with no touch or open panel, and every visibility change either
 * saves the selection and stops playback or replays it.
 */
package com.bradalor.nethdstratus.realplay;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.hikvision.netsdk.HCNetSDK;
import com.bradalor.nethdstratus.R;
import com.bradalor.nethdstratus.channelmanager.ChannelActivity;
import com.bradalor.nethdstratus.channelmanager.SelectedChannelManager;
import com.bradalor.nethdstratus.channelmanager.SelectedItemInfo;
import com.bradalor.nethdstratus.component.AlarmScrollBar;
import com.bradalor.nethdstratus.component.BaseActivity;
import com.bradalor.nethdstratus.component.CustomToast;
import com.bradalor.nethdstratus.component.LandscapeToolbar;
import com.bradalor.nethdstratus.component.LiveViewGroup;
import com.bradalor.nethdstratus.component.LiveViewItemContainer;
import com.bradalor.nethdstratus.component.PTZPopFrame;
import com.bradalor.nethdstratus.component.Toolbar;
import com.bradalor.nethdstratus.component.Toolbar.ACTION_ENUM;
import com.bradalor.nethdstratus.component.Toolbar.ItemData;
import com.bradalor.nethdstratus.devicemanager.ChannelInfo;
import com.bradalor.nethdstratus.devicemanager.DeviceInfo;
import com.bradalor.nethdstratus.devicemanager.DeviceManager;
import com.bradalor.nethdstratus.exception.SDKExceptionCallBackManager;
import com.bradalor.nethdstratus.global.GlobalAppManager;
import com.bradalor.nethdstratus.global.GlobalApplication;
import com.bradalor.nethdstratus.quality.QualityControl;
import com.bradalor.nethdstratus.quality.QualityControl.CurStreamInfo;
import com.bradalor.nethdstratus.service.EmptyService;
import com.bradalor.nethdstratus.sysconfig.CheckUpdates;
import com.bradalor.nethdstratus.util.Utility;
import com.bradalor.nethdstratus.voiceTalk.VoiceTalkManager;

import java.util.ArrayList;
import java.util.Vector;

/**
 * 畫面預覽的類，包含各個控件、雲台控制的實現、狀態變更、視頻質量設置等
 */
public class RealPlayActivity extends BaseActivity {

    public static final String TAG = "RealPlayActivity"; // LOG的TAG

    /**
     * HideLandToolFrameTask adds one to mSubCount every 500 ms, so 16 steps with no reset hide the
     * landscape controls after about 8 seconds. Setting mSubCount to this value from outside ends
     * a running loop on its next check.
     */
    public static final int MAX_SUB_COUNT = 16; // 横屏控制栏自动隐藏前的计数上限

    // 登錄設備的完成标志
    private volatile boolean mIsFinishLogin = false;

    // 登錄线程的锁
    private Object mLock = new Object();
    // 正在登錄的设备个数
    private int mLoginCount = 0;

    // 處理預覽任務的鎖
    private static final Object mHandleLock = new Object();

    // 打开云台前是否为多窗口模式
    private boolean mIsPrePTZMany = false;

    // 是否需要执行延迟的雲台方向动作
    private boolean mIsNeedDoDelayPTZ;

    // 待执行的延迟雲台方向动作个数
    private int mDirectionCount = 0;
    // 待执行的延迟变焦动作个数
    private int mZoomCount = 0;

    // 是否隐藏控制栏线程是否启动
    private volatile boolean mHideTaskRunning = false;

    // 计数器
    private volatile int mSubCount = 0;

    // 是否是应用启动的第一次调用onStart，false：否
    private boolean mIsFirstOnStart = true;

    // 是否已解除屏幕锁，false：否
    private boolean mIsUnLockScreen = false;

    // 停止预览前保存的选中列表
    private ArrayList<SelectedItemInfo> mLastSelectedList = new ArrayList<SelectedItemInfo>();

    /**
     * Taken from the global manager in onCreate and used on exit, where its reCreateAllSelected
     * runs in the background before the database is closed.
     */
    private SelectedChannelManager mSelectedChannelManager; // 已选通道管理类

    private AlarmManager mAlarmManager; // 報警界面管理類
    private PTZManager mPTZManager; // 雲台管理類
    private LiveManager mLiveManager; // 取流，轮巡类
    private QualityControl mQualityControl; // 支持設備能力結點显示控制类

    // 语音对讲控制类
    private VoiceTalkControl mVoiceTalkControl;

    // 是否首次进入预览，false 否
    private boolean mIsFirstGoToLive = true;

    /**
     * Root content frame. findViews and both branches of onConfigurationChanged reset its
     * background and set its padding to zero.
     */
    private FrameLayout mBaseContentView;

    /**
     * Portrait bottom toolbar. The open and close helpers set the selected state of its buttons
     * only when not in landscape, so in portrait each button shows whether its panel is open.
     */
    private Toolbar mToolbar;
    private RelativeLayout mNavigatonBar;
    /**
     * Portrait control bar. onConfigurationChanged hides it in landscape and shows it again in
     * portrait.
     */
    private RelativeLayout mControlbar;

    /** 退出进度对话框 */
    private ProgressDialog mExitdialog;

    /**
     * Main-looper handler created in onCreate and also given to the application singleton. Posted
     * UI work and the one-second delayed PTZ runnables run through it on the main thread.
     */
    private Handler mHandler;

    // 异常监听，onDestroy时移除
    private SDKExceptionCallBackManager.SDKExceptionCallBackListener mExceptionListener;

    /**
     * Holds the live view group. In landscape it gets a transparent background and no padding; in
     * portrait it gets the framed drawable, whose padding sets the live-area margins.
     */
    private RelativeLayout mLiveGroupContainer;

    /**
     * 处理预览任务类型
     */
    public enum LIVE_TASK_ACTION {
        // 截图
        PICTURE_SHOT,

        // 打开语音预览
        OPEN_LIVE_VOICE,

        // 关闭语音预览
        CLOSE_LIVE_VOICE,

        // 开启双向对讲
        OPEN_TWOWAY_VOICE_TALK,

        // 关闭双向对讲
        CLOSE_TWOWAY_VOICE_TALK,
    }

    public static final String BROADCAST_WINDOW_SERIAL = "window_serial";

    public static final String BROADCAST_QUALITY_TYPE = "quality_type";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // findViews must run before the managers are built and listeners are set, because it
        // fetches the toolbar and control bar that the panel helpers and setListener use.
        setContentView(R.layout.live_activity);
        mHandler = new Handler(getMainLooper());
        GlobalApplication.getInstance().setHandler(mHandler);

        findViews();

        startCheckUpdateTask();

        mSelectedChannelManager = GlobalAppManager.getInstance().getSelectedChannelManager();

        // All five helpers are built here, before setListener, which registers listeners on them
        // and on the windows that LiveManager owns.
        mLiveManager = new LiveManager(this);
        mAlarmManager = new AlarmManager(this);
        mPTZManager = new PTZManager(this);
        mVoiceTalkControl = new VoiceTalkControl(this);
        mQualityControl = new QualityControl(this);

        // Marks the coming onStart as the first one, so it starts the device login task instead of
        // replaying or reopening the preview.
        setIsFirstOnStart(true);
        setListener();

        // The landscape control bar begins hidden; showLandToolTask shows it again when the device
        // is in landscape or the user touches the screen there.
        mLiveManager.hideLandscapeToolbarFrame();

        showLiveGuide();

        // Posting the start makes the service launch after onCreate returns, on the main looper.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                startService(new Intent(RealPlayActivity.this, EmptyService.class));
            }
        });

        // Handles SDK exception callbacks. For the talk exception type it closes talk only when
        // the manager is talking and the current window is the talking one. The toast is posted to
        // the handler so it shows on the main looper whatever thread delivers the callback.
        mExceptionListener = new SDKExceptionCallBackManager.SDKExceptionCallBackListener() {
            @Override
            public void onException(int type, int userId, int handle) {
                // 32769：对讲异常
                if (type == 32769) {
                    VoiceTalkManager manager = mVoiceTalkControl.getVoiceTalkManager();
                    WindowStruct window = mLiveManager.getCurrentWindow();
                    if (manager.isTalking() && (window != null) && window.isVoiceTalking()) {
                        mVoiceTalkControl.requestCloseVoiceTalk(window);
                        mHandler.post(new Runnable() {
                            public void run() {
                                CustomToast.makeText(getBaseContext(),
                                        R.string.two_way_audio_exception, Toast.LENGTH_SHORT)
                                        .show();
                            }
                        });
                    }
                }

            }
        };
        // Registered for the life of the activity; onDestroy removes this same listener instance
        // before calling super.
        SDKExceptionCallBackManager.getInstance().setCallBackListener(mExceptionListener);
        // cancelLockScreen sets a flag, so only its first call in this instance releases the
        // keyguard and switches to sensor orientation.
        cancelLockScreen();
    }

    @Override
    protected void onDestroy() {
        SDKExceptionCallBackManager.getInstance().removeCallBackListener(mExceptionListener);
        super.onDestroy();
    }

    // 給各個控件加監聽
    private void setListener() {

        // 到通道界面
        getRightButton().setOnClickListener(new View.OnClickListener() {

            // The right navigation button opens the channel screen with request code 1, which
            // onActivityResult checks.
            @Override
            public void onClick(View v) {
                gotoChannel();
            }
        });

        // 底部工具条动作
        Toolbar.OnItemClickListener listener = new Toolbar.OnItemClickListener() {

            @Override
            public void onItemClick(Toolbar.ActionImageButton button) {
                // Toolbar buttons carry their ACTION_ENUM. dispatchToolbarAction passes
                // isLandScape as false, so the portrait toolbar's selected states are kept in
                // step.
                dispatchToolbarAction(button.getItemData().getActionID());
            }
        };
        mToolbar.setOnItemsClickListener(listener);

        // 窗口选中改变监听，根据新窗口的状态刷新报警、语音、能力集
        LiveViewGroup.OnCurrentSelectedWindowListener currentWindowListener = new LiveViewGroup.OnCurrentSelectedWindowListener() {

            @Override
            public void onCurrentWindow(LiveViewItemContainer src) {
                // Runs after the selected window changes. Every panel is re-checked against the
                // new window: panels stay open only if that window is playing, and their content
                // is rebuilt for its device and channel.
                WindowStruct window = mLiveManager.getCurrentWindow();

                boolean isLandscape = GlobalApplication.getInstance().isLandScape();

                // 报警
                if (mAlarmManager.isAlarmOpen()) {
                    // While the alarm panel is open, a non-playing window closes it. A playing
                    // window rebuilds the list of alarm outputs from its own device through
                    // doOpenAlarm.
                    if (window.getWindowStatus() != WindowStruct.WindowStatusEnum.PLAYING) {
                        closeAlarm(isLandscape);
                    }
                    else {
                        doOpenAlarm(isLandscape);
                    }

                }

                // 语音预览
                if (window.getWindowStatus() == WindowStruct.WindowStatusEnum.PLAYING) {
                    // Preview audio follows the selection: a playing window asks for audio, which
                    // requestOpenLiveVoice skips while two-way talk is active; any other window
                    // has its audio stopped.
                    requestOpenLiveVoice();
                }
                else {
                    mLiveManager.requestCloseLiveVoice(window);
                }

                // Both talk buttons are refreshed from the new window's talking flag, so they do
                // not keep the state of the previous window.
                upDateVoiceTalkButtonStatus();

                // 能力集
                if (mQualityControl.isQuaityOpen()) {
                    // The quality panel follows the same rule as the alarm panel. It closes for a
                    // non-playing window; for a playing one it reopens with that channel's ability
                    // flags and current level.
                    if (window.getWindowStatus() != WindowStruct.WindowStatusEnum.PLAYING) {
                        closeQuality(isLandscape);
                    }
                    else {
                        openQuality(isLandscape);
                    }
                }

                // 正在预览的窗口重新获取能力集
                if ((window.getWindowStatus() == WindowStruct.WindowStatusEnum.PLAYING)
                        && (window.getLiveActionVector().size() > 0)) {
                    // Only the first queued action's device and channel are used. The ability is
                    // fetched again off the main thread, and GetAbilityCompressTask reopens the
                    // quality panel with fresh values if the window is still selected when it
                    // ends.
                    DeviceInfo d = window.getLiveActionVector().get(0).getDevice();
                    ChannelInfo c = window.getLiveActionVector().get(0).getChannel();
                    new GetAbilityCompressTask(window, d, c).execute(null, null, null);
                }

            }
        };
        mLiveManager.getLiveViewGroup().setOnCurrentSelectedWindowListener(currentWindowListener);

        // Called after a window's preview is deleted. isPlaying is judged on the window passed in,
        // and isLastPlay decides whether a non-playing result also closes the alarm panel.
        mLiveManager.setOnDeleteWindowLiveListener(new LiveManager.OnDeleteWindowLiveListener() {

            @Override
            public void onDeleteWindowLive(WindowStruct w, boolean isLastPlay) {
                boolean isPlaying = (w.getWindowStatus() == WindowStruct.WindowStatusEnum.PLAYING) ? true : false;

                if (isPlaying) {
                    requestOpenLiveVoice();
                }

                boolean isLandscape = GlobalApplication.getInstance().isLandScape();

                if (mAlarmManager.isAlarmOpen()) {
                    if (isPlaying) {
                        doOpenAlarm(isLandscape);
                    }
                    else {
                        // The alarm panel closes only when isLastPlay is true; otherwise it stays
                        // open with its current list.
                        if (isLastPlay) {
                            closeAlarm(isLandscape);
                        }
                    }

                }

                // 能力集
                if (mQualityControl.isQuaityOpen()) {
                    if (isPlaying) {
                        openQuality(isLandscape);
                    }
                    else {
                        closeQuality(isLandscape);
                    }
                }

                upDateVoiceTalkButtonStatus();
            }

            @Override
            public void onDeleteAllWindowLive() {
            }
        });

        // Runs when a start-live request finishes. Only results for the currently selected window
        // change the panels; results for other windows are ignored here.
        mLiveManager.getPlayControl().setOnPlayActionListener(new PlayControl.OnPlayActionListener() {

            @Override
            public void onStartLiveFinish(WindowStruct w, DeviceInfo d, ChannelInfo c, boolean isLiveSucc) {
                WindowStruct curW = mLiveManager.getCurrentWindow();
                // Windows are matched by their container serial, not by object identity.
                if (w.getPlayViewItemContainer().getWindowSerial() == curW.getPlayViewItemContainer().getWindowSerial()) {

                    boolean isLandscape = GlobalApplication.getInstance().isLandScape();

                    // On success, open panels are refreshed for the new stream and preview audio
                    // is requested; on failure, the open alarm and quality panels are closed.
                    if (isLiveSucc) {
                        if (mAlarmManager.isAlarmOpen()) {
                            doOpenAlarm(isLandscape);
                        }
                    }
                    else {
                        if (mAlarmManager.isAlarmOpen()) {
                            closeAlarm(isLandscape);
                        }
                    }

                    if (isLiveSucc) {
                        requestOpenLiveVoice();
                    }

                    if (isLiveSucc) {
                        if (mQualityControl.isQuaityOpen()) {
                            openQuality(isLandscape);
                        }
                    }
                    else {
                        if (mQualityControl.isQuaityOpen()) {
                            closeQuality(isLandscape);
                        }
                    }

                    // 取流成功时解除屏幕锁
                    if (isLiveSucc) {
                        // Goes through cancelLockScreen, whose flag allows one effective call per
                        // activity instance.
                        cancelLockScreen();
                    }

                    invalidate();
                }
            }
        });

        mPTZManager.setOnPTZActionListener(new PTZManager.OnPTZActionListener() {

            @Override
            public void onPTZPresetAction(int iCommandID, int index) {
                // Preset commands are sent only while the current window's real play is playing;
                // otherwise the request is dropped without feedback.
                WindowStruct curWindow = mLiveManager.getCurrentWindow();

                if (curWindow.getRealPlay().isPlaying()) {
                    mPTZManager.ptzPresetAction(iCommandID, index, curWindow);
                }
            }

            @Override
            public void onPTZAction(int iCommandID, int iStopFlag, int iSpeed) {
                WindowStruct curWindow = mLiveManager.getCurrentWindow();

                if (curWindow.getRealPlay().isPlaying()) {
                    // Start commands (stop flag 0) are always sent. A stop command (flag 1) for
                    // zoom, focus or iris is sent only if PTZManager reports that the matching
                    // start succeeded. For example, a ZOOM_IN stop with isZoomOpenSucc false sends
                    // nothing, but the focal-length animation below still runs.
                    boolean isCapabilities = true;
                    if (1 == iStopFlag) {
                        switch (iCommandID) {
                            case HCNetSDK.ZOOM_IN:
                            case HCNetSDK.ZOOM_OUT:
                                isCapabilities = mPTZManager.isZoomOpenSucc();
                                break;

                            case HCNetSDK.FOCUS_NEAR:
                            case HCNetSDK.FOCUS_FAR:
                                isCapabilities = mPTZManager.isFoucsOpenSucc();
                                break;

                            case HCNetSDK.IRIS_OPEN:
                            case HCNetSDK.IRIS_CLOSE:
                                isCapabilities = mPTZManager.isApertureOpenSucc();
                                break;

                            // Commands outside the three pairs, such as directions, keep
                            // isCapabilities true and are always sent.
                            default:
                                break;
                        }

                        if (isCapabilities) {
                            mPTZManager.ptzAction(iCommandID, iStopFlag, iSpeed, curWindow);
                        }
                    }
                    else {
                        mPTZManager.ptzAction(iCommandID, iStopFlag, iSpeed, curWindow);
                    }

                    // 放大缩小
                    if ((HCNetSDK.ZOOM_IN == iCommandID) || (iCommandID == HCNetSDK.ZOOM_OUT)) {
                        curWindow.getPlayViewItemContainer().showFocalLengthAnimation(iStopFlag, iCommandID);
                    }
                }
            }
        });

        PTZPopFrame.OnArrowActionListener onArrawActionListener = new PTZPopFrame.OnArrowActionListener() {

            @Override
            public void onArrawAction(int iPosition, int iSpeed, int iStopFlag, boolean isNeedDelay) {
                // The flag records whether the newest arrow action asked for a delay. A later
                // immediate action clears it, so any delayed runnables still waiting only
                // decrement the counter.
                setNeedDoDealyPTZ(isNeedDelay);
                WindowStruct curWindow = mLiveManager.getCurrentWindow();

                // 若自动处理在工作，关闭自动处理
                if (mPTZManager.isAutoOpen()) {
                    // Any manual direction or zoom first stops the auto action, so the two do not
                    // run together.
                    mPTZManager.doCloseAuto();
                }

                // 方向
                int commandID = PTZManager.getActionIdByPosition(iPosition);
                // In the delayed path the counter goes up and the command is posted with a
                // one-second delay; DelayPTZDirectionRunnable sends only the last one queued. The
                // window is captured now, so the command targets the window that was current at
                // tap time.
                if (isNeedDelay) {
                    mDirectionCount++;
                    mHandler.postDelayed(new DelayPTZDirectionRunnable(commandID, iStopFlag, iSpeed, curWindow,
                            iPosition), 1000);

                }
                else {
                    // In the immediate path the command and the arrow animation run right away on
                    // the current window.
                    mPTZManager.ptzAction(commandID, iStopFlag, iSpeed, curWindow);
                    curWindow.getPlayViewItemContainer().showArrowAnimation(iStopFlag, iPosition);
                }
            }
        };

        // 变焦动作
        PTZPopFrame.OnZoomActionListener onZoomActionListener = new PTZPopFrame.OnZoomActionListener() {

            @Override
            public void onZoomAction(boolean isAdd) {
                WindowStruct curWindow = mLiveManager.getCurrentWindow();

                // 若自动处理在工作，关闭自动处理
                if (mPTZManager.isAutoOpen()) {
                    mPTZManager.doCloseAuto();
                }

                if (isAdd) {
                    // Each tap starts zooming at speed 4 and schedules a stop. For example, taps
                    // at 0 s and 0.5 s raise mZoomCount to 2; the runnable at 1.0 s only brings it
                    // to 1, and the one at 1.5 s sends the stop, so zooming lasts until one second
                    // after the last tap.
                    mPTZManager.ptzAction(HCNetSDK.ZOOM_IN, 0, 4, curWindow);
                    curWindow.getPlayViewItemContainer().showFocalLengthAnimation(0, HCNetSDK.ZOOM_IN);
                    mZoomCount++;
                    // 1秒后停止变焦，只有最后一次点击的停止动作会执行
                    mHandler.postDelayed(new DealyPTZZoomRunnable(HCNetSDK.ZOOM_IN, 1, 4, curWindow), 1000);
                }
                else {
                    mPTZManager.ptzAction(HCNetSDK.ZOOM_OUT, 0, 4, curWindow);
                    curWindow.getPlayViewItemContainer().showFocalLengthAnimation(0, HCNetSDK.ZOOM_OUT);
                    mZoomCount++;
                    // 1秒后停止变焦，只有最后一次点击的停止动作会执行
                    mHandler.postDelayed(new DealyPTZZoomRunnable(HCNetSDK.ZOOM_OUT, 1, 4, curWindow), 1000);
                }
            }
        };

        // 给所有窗口的PTZ加监听
        Vector<WindowStruct> list = mLiveManager.getWindowStructList();
        // The same two listener instances go on every window's PTZ frame, so PTZ works on
        // whichever window is current; the handlers look up the current window on each call.
        for (WindowStruct w : list) {
            w.getPlayViewItemContainer().getPTZControlFrame().setOnArrowActionListener(onArrawActionListener);
            w.getPlayViewItemContainer().getPTZControlFrame().setOnZoomActionListener(onZoomActionListener);
        }
        // Landscape bar clicks pass isLandScape as true, so the portrait toolbar is left alone.
        // The PTZ and quality back buttons act as toggles, just like the main buttons, so they
        // close an open panel.
        mLiveManager.getLandscapeControlbar().setOnControlbarClickListener(new LandscapeToolbar.LandControlbarClickListener() {

            @Override
            public void landControlbarClick(View bt) {
                switch (bt.getId()) {
                    case R.id.landscape_liveview_capture_button: // 截屏
                        mLiveManager.requestLiveShotPicture();
                        break;

                    case R.id.landscape_liveview_ptz_button: // 云台
                        ptzButtonAction(true);
                        break;
                    case R.id.landscape_liveview_quality_button: // 能力集
                        qualityButtonAction(true);
                        break;

                    case R.id.landscape_liveview_voicetalk_button: // 双向声音
                        voiceTalkButtonAction();
                        break;

                    case R.id.landscape_liveview_alarm_button: // 报警输出
                        alarmButtonAction(true);
                        break;
                    case R.id.landscape_liveview_delete_button: // 停止所有预览
                        closeAllButtonAction();
                        break;

                    case R.id.landscape_liveview_ptz_bar_back: // 云台栏退出按钮
                        ptzButtonAction(true);
                        break;
                    case R.id.landscape_liveview_quality_back_button: // 能力集栏退出按钮
                        qualityButtonAction(true);
                        break;

                }

            }
        });

        mQualityControl.setPortraitQualityButtonClickListener(new QualityControl.OnQualityButtonClickListener() {

            @Override
            public void onPortraitQualityButtonClickListener(View v) {
                WindowStruct curWindow = mLiveManager.getCurrentWindow();
                // A window with no playing channel ignores quality clicks. Otherwise each level
                // applies only if the channel's ability flag, looked up through DeviceManager,
                // supports it.
                ChannelInfo channel = curWindow.getLivePlayingChannelInfo();
                if (channel != null) {

                    ChannelInfo currentChannel = DeviceManager.getCurrentChannel(channel);
                    switch (v.getId()) {

                        // Each case pairs the landscape and portrait button IDs. Choosing a fixed
                        // level also closes the custom pop-up if it is open.
                        case R.id.landscape_liveview_quality_clear_button:
                        case R.id.quality_clear_button:
                            if (currentChannel.getAbilityAndStreamInfo().isAbilitySupportClear()) {
                                setQualityAction(QualityControl.LEVEL_CLEAR, null);
                                if (mQualityControl.isCustomOpen()) {
                                    mQualityControl.showCustomPopFrame(false);
                                    mQualityControl.setIsCustomOpen(false);
                                }
                            }
                            break;
                        case R.id.landscape_liveview_quality_balance_button:
                        case R.id.quality_balance_button:
                            if (currentChannel.getAbilityAndStreamInfo().isAbilitySupportBalance()) {
                                setQualityAction(QualityControl.LEVEL_BALANCE, null);
                                if (mQualityControl.isCustomOpen()) {
                                    mQualityControl.showCustomPopFrame(false);
                                    mQualityControl.setIsCustomOpen(false);
                                }
                            }
                            break;
                        case R.id.landscape_liveview_quality_fluent_button:
                        case R.id.quality_fluent_button:
                            if (currentChannel.getAbilityAndStreamInfo().isAbilitySupportFluent()) {
                                setQualityAction(QualityControl.LEVEL_FLUENT, null);
                                if (mQualityControl.isCustomOpen()) {
                                    mQualityControl.showCustomPopFrame(false);
                                    mQualityControl.setIsCustomOpen(false);
                                }
                            }
                            break;
                        case R.id.landscape_liveview_quality_custom_button:
                        case R.id.quality_custom_button:
                            if (currentChannel.getAbilityAndStreamInfo().isAbilitySupportCustom()) {
                                // The custom button toggles the custom pop-up. Opening it fills
                                // the custom list from the current window and channel, and the
                                // values are applied only when the pop-up's set button is pressed.
                                if (mQualityControl.isCustomOpen()) {
                                    mQualityControl.showCustomPopFrame(false);
                                    mQualityControl.setIsCustomOpen(false);
                                }
                                else {
                                    mQualityControl.showCustomPopFrame(true);
                                    mQualityControl.setIsCustomOpen(true);
                                    mQualityControl.initCustomListData(curWindow, currentChannel);

                                }
                            }

                            break;
                        default:
                            break;
                    }
                }

            }
        });

        mQualityControl.setCustomSetButtonListener(new QualityControl.OnCustomSetButtonClickListener() {

            @Override
            public void onCustomSetButtonClick(WindowStruct window, ChannelInfo c, CurStreamInfo info) {
                // Custom settings always go through setQualityAction, because it skips its "level
                // unchanged" check for LEVEL_CUSTOM.
                setQualityAction(QualityControl.LEVEL_CUSTOM, info);

            }
        });

        // Touches matter only in landscape, where they show the control bar or restart the
        // countdown of a hide task that is already running.
        TouchLandscapeListener landscapeListener = new TouchLandscapeListener() {

            @Override
            public void onTouchLandscape() {
                boolean isLandScape = GlobalApplication.getInstance().isLandScape();
                if (isLandScape) {
                    showLandToolTask();
                }

            }
        };

        // 设置Touch的地方
        mLiveManager.getLiveViewGroup().setOnTouchLandscapeListener(landscapeListener);
        // The live group, every PTZ frame, the landscape bar, the horizontal alarm bar and the PTZ
        // manager all share this listener, so a touch on any of them keeps the landscape controls
        // visible.
        for (WindowStruct w : mLiveManager.getWindowStructList()) {
            w.getPlayViewItemContainer().getPTZControlFrame().setTouchLandscapeListener(landscapeListener);
        }

        mLiveManager.getLandscapeControlbar().setOnTouchLandscapeControlbarListener(landscapeListener);

        mAlarmManager.getHorizontalAlarmScrollBar().setOnTouchLandscapeListener(landscapeListener);

        mPTZManager.setTouchLandscapeListener(landscapeListener);

        // 新手引导
        mGuideRealPlayFrame.setOnClickListener(new OnClickListener() {

            // Any tap on the guide overlay or on one of its buttons dismisses it for good through
            // hideLiveGuide. Only the main-menu and go-to-channel buttons also do something.
            @Override
            public void onClick(View v) {
                hideLiveGuide();
            }
        });

        mGuideButtonMainMenu.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                hideLiveGuide();
                // Calls the BaseActivity implementation of menuButtonClick directly from inside
                // the anonymous listener.
                RealPlayActivity.super.menuButtonClick();
            }
        });

        mGuideButtonGotoChannel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                hideLiveGuide();
                gotoChannel();
            }
        });

        mGuideButtonCapturePic.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                hideLiveGuide();
            }
        });

        mGuideButtonPTZ.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                hideLiveGuide();
            }
        });

        mGuideButtonQuality.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                hideLiveGuide();
            }
        });

        mGuideButtonCloseAll.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                hideLiveGuide();
            }
        });

        mGuideButtonMore.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                hideLiveGuide();
            }
        });

    }

    @Override
    protected void onStart() {
        // onStart has three cases. The first start logs in all devices; a return flagged by
        // onActivityResult closes the panels and reopens from page 0; any other restart replays
        // the saved preview through applicationVisibleAction.
        if (isFirstOnStart()) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    // The login task is posted rather than started inline. Its onPostExecute calls
                    // openLastLive once every device thread has finished.
                    new LoginAsyncTask().execute(null, null, null);
                }
            });
        }
        else {
            if (isFromChannelFrameRestart()) { // 从通道界面返回
                closeAllControl();

                // The page is reset before the post, so openFirstScreenLive starts from the first
                // page.
                mLiveManager.getLiveViewGroup().setCurrentPage(0);
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mLiveManager.openFirstScreenLive();
                    }
                });

                // The flag is cleared so the next return from the background takes the replay
                // branch.
                setIsFromChannelFrameRestart(false);
            }
            else { // 从后台切换到前台运行
                applicationVisibleAction(true);
            }
        }

        // Cleared after the first pass, so later starts never launch the login task again.
        setIsFirstOnStart(false);
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Leaving the foreground saves the selection, stops every stream and closes all panels;
        // the matching onStart path replays them.
        applicationVisibleAction(false);
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Hides the base menu bar on every rotation before the layout is rebuilt.
        super.hideMenuBar();

        // These bar heights are subtracted below to get the height left for the live windows.
        boolean isTablet = GlobalApplication.getInstance().isTablet();
        int statusbarHeight = GlobalApplication.getInstance().getStatusBarHeight();
        int titlebarHeight = GlobalApplication.getInstance().getTitlebarHeight();
        int controlbarHeight = GlobalApplication.getInstance().getControlbarHeight();
        int toolbarHeight = GlobalApplication.getInstance().getToolbarHeight();

        // 得到screen宽、高度
        Display display = getWindowManager().getDefaultDisplay();
        // Display width and height after rotation. On tablets the height is replaced by the
        // Utility value.
        int width = display.getWidth();
        int height = display.getHeight();

        if (isTablet) {
            height = Utility.getTabletDisplayScreenHeight(RealPlayActivity.this);
        }

        // The new screen size is stored globally before any layout code below reads it.
        GlobalApplication.getInstance().setScreenWidth(width);
        GlobalApplication.getInstance().setScreenHeight(height);

        // The global landscape flag is updated here, and every listener that later reads
        // isLandScape() from GlobalApplication depends on it.
        boolean isLandScape = this.isLandscape();
        GlobalApplication.getInstance().setIsLandScape(isLandScape);
        if (isLandScape) {
            // 全屏
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Landscape hides the status bar, the navigation bar, the toolbar and the control bar,
            // then shows the landscape bar and starts its hide countdown.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            mBaseContentView.setBackgroundResource(R.drawable.liveview_bg);
            mBaseContentView.setPadding(0, 0, 0, 0);
            super.setNavigationbarVisible(false);
            super.setToolbarVisible(false);

            mControlbar.setVisibility(View.GONE);
            showLandToolTask();

            mLiveGroupContainer.setBackgroundResource(android.R.color.transparent);
            mLiveGroupContainer.setPadding(0, 0, 0, 0);
            mBaseContentView.requestLayout();

            Rect rect = new Rect();
            // An empty Rect gives the live area zero margins in landscape.
            GlobalApplication.getInstance().setLiveRect(rect);

            // The guide is hidden in landscape; the portrait branch calls showLiveGuide, which
            // shows it again only while the preference says it has not been dismissed.
            hideLiveGuide();

        }
        else {
            // 退出全屏
            mSubCount = MAX_SUB_COUNT; // 结束正在运行的隐藏控制栏任务

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mBaseContentView.setBackgroundResource(R.drawable.liveview_bg);
            mBaseContentView.setPadding(0, 0, 0, 0);
            super.setNavigationbarVisible(true);
            super.setToolbarVisible(true);

            mLiveManager.hideLandscapeToolbarFrame();

            mControlbar.setVisibility(View.VISIBLE);

            // The page indicator returns in portrait; opening a panel in portrait hides it again.
            mLiveManager.showPageIndicator();

            mLiveGroupContainer.setBackgroundResource(R.drawable.liveview_view_bg);
            mBaseContentView.requestLayout();

            // 预览区域的边距取自背景图片的padding
            Rect rect = new Rect();
            GlobalApplication.getInstance().getResources().getDrawable(R.drawable.liveview_view_bg).getPadding(rect);
            GlobalApplication.getInstance().setLiveRect(rect);

            // Calls showLiveGuide, which shows the overlay only if it has not yet been dismissed.
            showLiveGuide();
            // 恢复竖屏状态时，把控制栏折叠起来
            if (mLiveManager.getLandscapeControlbar().isControlBarExpanded()) {
                // The landscape bar is collapsed so that it opens folded the next time the device
                // turns to landscape.
                mLiveManager.getLandscapeControlbar().expandedControl(false);
            }

        }

        // 计算出 Layout窗口的高度
        int allWindowContainerHeight = 0;

        // Example: a phone in portrait, height 1280, with status 50, title 80, toolbar 100 and
        // control bar 60 gives 1280 - 290 = 990. A phone in landscape uses the full 1280, and a
        // tablet in landscape subtracts only the status bar.
        if (isLandScape) {
            if (isTablet) {
                allWindowContainerHeight = height - statusbarHeight;
            }
            else {
                allWindowContainerHeight = height;
            }
        }
        else {
            if (isTablet) {
                allWindowContainerHeight = height - statusbarHeight - titlebarHeight - toolbarHeight - controlbarHeight;
            }
            else {
                allWindowContainerHeight = height - statusbarHeight - titlebarHeight - toolbarHeight - controlbarHeight;
            }

        }
        // measureWindows below reads this height to size the windows, so it has to be stored
        // first.
        GlobalApplication.getInstance().setAllWindowContainerHeight(allWindowContainerHeight);

        // 根据配置 显示或隐藏控件
        showConfigChangeControlViews(isLandScape);

        // Pop-up panel margins depend on orientation and are recalculated before the windows are
        // measured.
        mPTZManager.upDatePopPanelMargin(isLandScape);
        mQualityControl.upDatePopPanelMargin(isLandScape);

        // 重新Measure窗口大小
        mLiveManager.measureWindows();
    }

    /**
     * 显示横屏控制条，并启动自动隐藏任务
     */
    private void showLandToolTask() {

        // A touch while the hide task is running only resets the counter, which gives the controls
        // another full 8 seconds. Otherwise the task is started fresh and the hidden pop-ups are
        // shown again.
        if (mHideTaskRunning) {
            // The reset and the task's increment both lock this activity, so the two updates of
            // mSubCount do not interleave.
            synchronized (RealPlayActivity.this) {
                mSubCount = 0; // 任务运行中，重新计数以推迟隐藏
            }
        }
        else {
            // The running flag is set before the task starts, so a second touch in quick
            // succession resets the counter instead of starting a second task.
            mHideTaskRunning = true;
            mSubCount = 0;
            mLiveManager.showLandscapeToolbarFrame();

            // Only the PTZ sub pop-ups whose flags are set are shown again. If none is set, the
            // pop-up frame is hidden so an empty frame does not appear.
            if (mPTZManager.isPTZOpen()) {
                boolean zoomOpen = mPTZManager.isZoomOpen();
                boolean focusOpen = mPTZManager.isFocusOpen();
                boolean apertureOpen = mPTZManager.isApertureOpen();
                boolean presetPointOpen = mPTZManager.isPresetPointOpen();

                Log.i(TAG, "FOCALLENGTH : " + mPTZManager.isZoomOpen() + " FOCUS: " + mPTZManager.isFocusOpen()
                        + "  Aperture : " + mPTZManager.isApertureOpen() + "  Preset "
                        + mPTZManager.isPresetPointOpen());

                // 显示悬浮窗
                mPTZManager.showZoom(zoomOpen);
                mPTZManager.showFocus(focusOpen);
                mPTZManager.showAperture(apertureOpen);
                mPTZManager.showPresetPoint(presetPointOpen);
                if (!(zoomOpen || focusOpen || apertureOpen || presetPointOpen)) {
                    mPTZManager.hidePTZPopFrame();
                }
            }

            // An open alarm panel is rebuilt for the current window; if that window is not
            // playing, doOpenAlarm leaves it as it is.
            if (mAlarmManager.isAlarmOpen()) {
                boolean isLandscape = GlobalApplication.getInstance().isLandScape();
                doOpenAlarm(isLandscape);
            }

            if (mQualityControl.isQuaityOpen()) {
                if (mQualityControl.isCustomOpen()) {
                    mQualityControl.showCustomPopFrame(true);
                }
            }
            // Runs on the thread pool because its loop sleeps for seconds; on the default serial
            // executor it would hold up every other AsyncTask started with execute(), such as
            // login, config and ability tasks.
            new HideLandToolFrameTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
        }
    }

    /**
     * 根据屏幕旋转，显示或隐藏各控制面板
     * 
     * @param isLandScape 是否横屏
     */
    private void showConfigChangeControlViews(boolean isLandScape) {

        // Applies each panel's stored open state again after rotation, using the new orientation.
        // In portrait this also restores the toolbar button selections.
        if (mPTZManager.isPTZOpen()) {

            openPTZ(isLandScape);
            // The auto button's visibility is set from the stored auto flag.
            mPTZManager.showAutoButton(mPTZManager.isAutoOpen());

            boolean zoomOpen = mPTZManager.isZoomOpen();
            boolean focusOpen = mPTZManager.isFocusOpen();
            boolean apertureOpen = mPTZManager.isApertureOpen();
            boolean presetPointOpen = mPTZManager.isPresetPointOpen();

            // 显示悬浮窗
            mPTZManager.showZoom(zoomOpen);
            mPTZManager.showFocus(focusOpen);
            mPTZManager.showAperture(apertureOpen);
            mPTZManager.showPresetPoint(presetPointOpen);
            if (!(zoomOpen || focusOpen || apertureOpen || presetPointOpen)) {
                mPTZManager.hidePTZPopFrame();
            }
        }
        else {
            closePTZ(isLandScape);
        }

        if (mAlarmManager.isAlarmOpen()) {
            // Uses openAlarm, not doOpenAlarm, so the existing alarm list is shown again without
            // being rebuilt.
            openAlarm(isLandScape);
        }
        else {
            closeAlarm(isLandScape);
        }

        if (mQualityControl.isQuaityOpen()) {
            openQuality(isLandScape);
        }
        else {
            closeQuality(isLandScape);
        }
    }

    /**
     * 取消屏幕锁
     */
    private void cancelLockScreen() {
        if (!mIsUnLockScreen) {
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            // Uses the old KeyguardLock API with the activity tag to turn off the keyguard while
            // this screen runs.
            keyguardManager.newKeyguardLock(TAG).disableKeyguard();

            // Rotation follows the sensor from this point on; the flag keeps the call from being
            // repeated.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            mIsUnLockScreen = true;
        }
    }

    // 初始化NavigationBar并直接加载
    private void initNavigationbar() {
        mNavigatonBar = super.getNavigationBar();
        super.setTitle(R.string.live_monitor);
    }

    // 进入预览时打开上次预览的窗口
    private void openLastLive() {
        // With an empty global selection, nothing is opened and the windows stay idle.
        if (GlobalAppManager.getInstance().getSelectedList().size() > 0) {
            mLiveManager.openFirstScreenLive();
        }
    }

    // 初始化Toolbar，并直接加载
    private void initToolbar() {
        mToolbar = super.getToolbar();

        ArrayList<ItemData> itemDataList = new ArrayList<ItemData>();
        // The toolbar shows its six buttons in this order, and each ACTION_ENUM links back to a
        // case in dispatchToolbarAction.
        itemDataList.add(new ItemData(ACTION_ENUM.CAPTURE_PIC, R.drawable.liveview_capturepic_selector));
        itemDataList.add(new ItemData(ACTION_ENUM.PTZ, R.drawable.liveview_ptz_selector));
        itemDataList.add(new ItemData(ACTION_ENUM.QUALITY, R.drawable.liveview_quality_selector));
        itemDataList.add(new ItemData(ACTION_ENUM.STOP_ALL, R.drawable.liveview_stop_selector));
        itemDataList.add(new ItemData(ACTION_ENUM.VOICE_TALK, R.drawable.liveview_voicetalk_selector));
        itemDataList.add(new ItemData(ACTION_ENUM.ALARM, R.drawable.liveview_alarm_selector));

        mToolbar.setItemsData(itemDataList);
    }

    // 初始化Controlbar
    private void initControlbar() {
        mControlbar = (RelativeLayout) findViewById(R.id.liveview_controlbar);
    }

    private void findViews() {
        mBaseContentView = (FrameLayout) findViewById(R.id.base_content);

        mBaseContentView.setBackgroundResource(R.drawable.liveview_bg); // 设置背景
        mBaseContentView.setPadding(0, 0, 0, 0);

        // Navigation bar, control bar, toolbar and guide views are set up before the live group
        // container is looked up.
        initNavigationbar();
        initControlbar();

        initToolbar();

        initGuideViews();

        mLiveGroupContainer = (RelativeLayout) findViewById(R.id.liveview_liveviewgroup_container);

    }

    private RelativeLayout mGuideRealPlayFrame;
    private ImageView mGuideButtonMainMenu;
    private ImageView mGuideButtonGotoChannel;
    private ImageView mGuideButtonCapturePic;
    private ImageView mGuideButtonPTZ;
    private ImageView mGuideButtonQuality;
    private ImageView mGuideButtonCloseAll;
    private ImageView mGuideButtonMore;

    private ImageView mGuideMainMenuWord;
    private ImageView mGuideGotoChannelWord;
    private ImageView mGuideCapturePicWord;
    private ImageView mGuidePTZWord;
    private ImageView mGuideQualityWord;
    private ImageView mGuideCloseAllWord;
    private ImageView mGuideMoreWord;

    private void initGuideViews() {
        // The guide overlay frame; showLiveGuide and hideLiveGuide toggle its visibility.
        mGuideRealPlayFrame = (RelativeLayout) findViewById(R.id.guide_goto_channel_frame);

        mGuideButtonMainMenu = (ImageView) findViewById(R.id.guide_button_mainmenu);
        mGuideButtonGotoChannel = (ImageView) findViewById(R.id.guide_button_gotochannel);
        mGuideButtonCapturePic = (ImageView) findViewById(R.id.guide_button_capturepic);
        mGuideButtonPTZ = (ImageView) findViewById(R.id.guide_button_ptz);
        mGuideButtonQuality = (ImageView) findViewById(R.id.guide_button_quality);
        mGuideButtonCloseAll = (ImageView) findViewById(R.id.guide_button_closeall);
        mGuideButtonMore = (ImageView) findViewById(R.id.guide_button_more);

        mGuideMainMenuWord = (ImageView) findViewById(R.id.guide_word_mainmenu);
        mGuideGotoChannelWord = (ImageView) findViewById(R.id.guide_word_gotochannel);
        mGuideCapturePicWord = (ImageView) findViewById(R.id.guide_toolbar_word_capturepicture_layout);
        mGuidePTZWord = (ImageView) findViewById(R.id.guide_toolbar_word_ptz_layout);
        mGuideQualityWord = (ImageView) findViewById(R.id.guide_toolbar_word_quality_layout);
        mGuideCloseAllWord = (ImageView) findViewById(R.id.guide_toolbar_word_closeall_layout);
        mGuideMoreWord = (ImageView) findViewById(R.id.guide_toolbar_word_more_layout);

        // Each guide caption image gets its drawable here; the five toolbar captions are then
        // placed over the toolbar below.
        mGuideMainMenuWord.setBackgroundResource(R.drawable.en_guide4_6);
        mGuideGotoChannelWord.setBackgroundResource(R.drawable.en_guide1_3);
        mGuideCapturePicWord.setBackgroundResource(R.drawable.en_guide4_1);
        mGuidePTZWord.setBackgroundResource(R.drawable.en_guide4_2);
        mGuideQualityWord.setBackgroundResource(R.drawable.en_guide4_3);
        mGuideCloseAllWord.setBackgroundResource(R.drawable.en_guide4_4);
        mGuideMoreWord.setBackgroundResource(R.drawable.en_guide4_5);

        // The screen width is split into ten units and the five toolbar captions sit at odd units
        // minus an offset. Example: width 720 gives a unit of 72; with offset 20 the left margins
        // are 52, 196, 340, 484 and 628.
        int offset = (int) getResources().getDimension(R.dimen.guide_toolbar_word_offset);
        int screenWidth = GlobalApplication.getInstance().getScreenWidth();
        float unit = (float) (screenWidth * 1.0 / 10.0);

        RelativeLayout.LayoutParams p1 = (RelativeLayout.LayoutParams) mGuideCapturePicWord.getLayoutParams();
        p1.leftMargin = (int) (unit - offset);

        RelativeLayout.LayoutParams p2 = (RelativeLayout.LayoutParams) mGuidePTZWord.getLayoutParams();
        p2.leftMargin = (int) (3 * unit - offset);

        RelativeLayout.LayoutParams p3 = (RelativeLayout.LayoutParams) mGuideQualityWord.getLayoutParams();
        p3.leftMargin = (int) (5 * unit - offset);

        RelativeLayout.LayoutParams p4 = (RelativeLayout.LayoutParams) mGuideCloseAllWord.getLayoutParams();
        p4.leftMargin = (int) (7 * unit - offset);

        RelativeLayout.LayoutParams p5 = (RelativeLayout.LayoutParams) mGuideMoreWord.getLayoutParams();
        p5.leftMargin = (int) (9 * unit - offset);
    }

    // 底部工具条动作
    private void dispatchToolbarAction(Toolbar.ACTION_ENUM action) {
        // Toolbar actions pass isLandScape as false, so the open and close helpers also set the
        // portrait button states.
        switch (action) {
            case CAPTURE_PIC: // 抓拍
                mLiveManager.requestLiveShotPicture();
                break;
            case PTZ: // 云台
                ptzButtonAction(false);
                break;
            case QUALITY: // 画质
                qualityButtonAction(false);
                break;
            case STOP_ALL: // 停止所有预览
                closeAllButtonAction();
                break;
            case VOICE_TALK: // 双向语音
                voiceTalkButtonAction();
                break;
            case ALARM: // 报警输出
                alarmButtonAction(false);
                break;
        }
    }

    /**
     * 停止所有预览动作
     */
    private void closeAllButtonAction() {

        // Order matters: streams stop first, then the panels close while the windows still exist,
        // then all previews are deleted and window 0 becomes selected.
        mLiveManager.stopAllLive();
        closeAllControl();
        mLiveManager.deleteAllLive(true);
        mLiveManager.reSetSelectedWindow(0);
    }

    /**
     * 報警輸出動作，打开报警前关闭其他控制面板
     */
    private void alarmButtonAction(boolean isLandScape) {

        // Toggles the alarm panel. Before opening it, the quality panel with its custom pop-up is
        // closed, along with PTZ and every PTZ sub pop-up and its flag, so that only the alarm
        // panel remains.
        if (mAlarmManager.isAlarmOpen()) {
            closeAlarm(isLandScape);
        }
        else {

            if (mQualityControl.isQuaityOpen()) {
                closeQuality(isLandScape);
                // 关闭CustomSet
                mQualityControl.showCustomPopFrame(false);
                mQualityControl.setIsCustomOpen(false);
            }

            // 关闭PZT
            if (mPTZManager.isPTZOpen()) {
                closePTZ(isLandScape);

            }

            if (mPTZManager.isAutoOpen()) {
                mPTZManager.setAutoOpen(false);
            }

            if (mPTZManager.isApertureOpen()) {
                mPTZManager.showAperture(false);
                mPTZManager.setApertureOpen(false);
            }

            if (mPTZManager.isZoomOpen()) {
                mPTZManager.showZoom(false);
                mPTZManager.setZoomOpen(false);

            }
            if (mPTZManager.isFocusOpen()) {
                mPTZManager.showFocus(false);
                mPTZManager.setFocusOpen(false);

            }

            if (mPTZManager.isPresetPointOpen()) {
                mPTZManager.showPresetPoint(false);
                mPTZManager.setPresetPointOpen(false);
            }

            // doOpenAlarm opens the panel only if the current window is playing and its device
            // reports alarm outputs; otherwise every other panel is now closed and none is open.
            mPTZManager.hidePTZPopFrame();
            // 打开Alarm
            doOpenAlarm(isLandScape);
        }
    }

    /*
     * 能力集按钮动作
     */
    private void qualityButtonAction(boolean isLandScape) {
        // 当前窗口
        WindowStruct currentWindow = mLiveManager.getCurrentWindow();

        // The quality button does nothing unless the current window is playing.
        if (WindowStruct.WindowStatusEnum.PLAYING == currentWindow.getWindowStatus()) { // 判断窗口的播放状态
            if (mQualityControl.isQuaityOpen()) {
                closeQuality(isLandScape);
                // 关闭CustomSet
                mQualityControl.showCustomPopFrame(false);
                mQualityControl.setIsCustomOpen(false);
            }
            else {
                if (mAlarmManager.isAlarmOpen()) {
                    // The alarm is closed through the manager, and only the toolbar button is
                    // deselected in portrait; the page indicator is left to openQuality, which
                    // hides it in portrait.
                    mAlarmManager.closeAlarm();
                    if (!isLandScape) {
                        mToolbar.getActionButton(ACTION_ENUM.ALARM).setSelected(false);
                    }
                }

                // 关闭PZT
                if (mPTZManager.isPTZOpen()) {
                    closePTZ(isLandScape);
                }

                if (mPTZManager.isAutoOpen()) {
                    mPTZManager.setAutoOpen(false);
                }

                if (mPTZManager.isApertureOpen()) {
                    mPTZManager.showAperture(false);
                    mPTZManager.setApertureOpen(false);
                }

                if (mPTZManager.isZoomOpen()) {
                    mPTZManager.showZoom(false);
                    mPTZManager.setZoomOpen(false);

                }
                if (mPTZManager.isFocusOpen()) {
                    mPTZManager.showFocus(false);
                    mPTZManager.setFocusOpen(false);

                }

                if (mPTZManager.isPresetPointOpen()) {
                    mPTZManager.showPresetPoint(false);
                    mPTZManager.setPresetPointOpen(false);
                }

                mPTZManager.hidePTZPopFrame();

                // 打开能力集
                openQuality(isLandScape);

                // The panel opens first with the cached ability flags; the background fetch then
                // reopens it with fresh values if the window is still selected.
                if (currentWindow.getLiveActionVector().size() > 0) {
                    DeviceInfo d = currentWindow.getLiveActionVector().get(0).getDevice();
                    ChannelInfo c = currentWindow.getLiveActionVector().get(0).getChannel();
                    // 开启线程获得能力集
                    new GetAbilityCompressTask(currentWindow, d, c).execute(null, null, null);
                }
            }
        }
    }

    /**
     * 打开报警输出面板
     * 
     * @param isLandScape 是否是横屏
     */
    private void doOpenAlarm(boolean isLandScape) {
        // The list is built only when the current window is playing, its device has a positive
        // alarm count, and the alarm fetch filled alarmOutInfo. Entry i becomes output i, open
        // when its value is 1. For example, [1, 0, 1] gives three items with outputs 0 and 2 open.
        WindowStruct curWindow = mLiveManager.getCurrentWindow();
        if (curWindow.getWindowStatus() == WindowStruct.WindowStatusEnum.PLAYING) {
            // A playing window is expected to have at least one queued action, since the first one
            // supplies the device.
            DeviceInfo d = curWindow.getLiveActionVector().get(0).getDevice();
            if (d.getAlarmCount() > 0) {
                mAlarmManager.getDeviceAlarmInfo(d);
                if (d.getAlarmOutInfo() != null) {
                    ArrayList<AlarmScrollBar.AlarmItemData> list = new ArrayList<AlarmScrollBar.AlarmItemData>();

                    for (int i = 0; i < d.getAlarmOutInfo().length; i++) {
                        boolean isOpen = (d.getAlarmOutInfo()[i] == 1) ? true : false;
                        AlarmScrollBar.AlarmItemData data = new AlarmScrollBar.AlarmItemData(
                                AlarmScrollBar.AlarmItemType.ALARM, d.getUserID(), i, isOpen);
                        list.add(data);
                    }
                    // The list is handed to the manager before openAlarm shows the panel, so the
                    // panel opens with current data.
                    mAlarmManager.setDataPortraitAlarm(list);
                    openAlarm(isLandScape);
                }
            }
        }

    }

    /**
     * 雲台動作
     */
    private void ptzButtonAction(boolean isLandScape) {
        // Closing PTZ that was opened from multi-window mode calls doubleClick(true) to restore
        // that mode and clears the flag. Opening PTZ requires a playing window, closes alarm and
        // quality, and uses the same call to switch to single-window mode.
        if (mPTZManager.isPTZOpen()) {
            closePTZ(isLandScape);
            if (isPrePTZMany()) { // 若打开云台前是多窗口模式
                mLiveManager.getLiveViewGroup().doubleClick(true);
                setPrePTZMany(false);
            }
        }
        else {
            if (mLiveManager.getCurrentWindow().getWindowStatus() == WindowStruct.WindowStatusEnum.PLAYING) {
                // 关闭报警
                if (mAlarmManager.isAlarmOpen()) {
                    closeAlarm(isLandScape);
                }
                // 关闭能力集
                if (mQualityControl.isQuaityOpen()) {
                    closeQuality(isLandScape);
                    // 关闭CustomSet
                    mQualityControl.showCustomPopFrame(false);
                    mQualityControl.setIsCustomOpen(false);
                }

                openPTZ(isLandScape);
                // The mode before PTZ is recorded, so closePTZ paths and other panels can undo the
                // switch to single-window.
                boolean isPrePTZMany = (mLiveManager.getLiveViewGroup().isManyMode()) ? true : false;
                if (isPrePTZMany) { // 若当前为多窗口状态

                    mLiveManager.getLiveViewGroup().doubleClick(true);
                }
                setPrePTZMany(isPrePTZMany);

            }
        }
    }

    /**
     * 双向语音动作
     */
    private void voiceTalkButtonAction() {
        // Toggles talk. It closes only if the manager is talking and the current window is the
        // talking one; otherwise it opens only if the window has a playing channel and its real
        // play is active.
        VoiceTalkManager manager = mVoiceTalkControl.getVoiceTalkManager();
        WindowStruct window = mLiveManager.getCurrentWindow();
        if (manager.isTalking() && (window != null) && (window.isVoiceTalking())) {
            mVoiceTalkControl.requestCloseVoiceTalk(window);
        }
        else {
            if (window != null) {
                ChannelInfo channel = window.getLivePlayingChannelInfo();
                if (channel != null) {
                    if (window.getRealPlay().isPlaying()) {
                            mVoiceTalkControl.requestOpenVoiceTalk(mLiveManager.getCurrentWindow());
                    }
                }
            }
        }
    }

    /**
     * Puts the screen back to no open panel. A PTZ-forced single-window view is restored with
     * doubleClick(false), and alarm, PTZ with each sub pop-up, quality with custom, and the talk
     * button state are all reset. Talk itself is not stopped here.
     */
    public void closeAllControl() {
        if (isPrePTZMany()) {
            mLiveManager.getLiveViewGroup().doubleClick(false);
            setPrePTZMany(false); // 是否从多窗口模式进入的标志恢复默认值false
        }

        boolean isLandScape = GlobalApplication.getInstance().isLandScape();
        // closeAlarm runs whatever the alarm state; it is called again at the end, after the other
        // panels close.
        closeAlarm(isLandScape);
        // 关闭PZT
        if (mPTZManager.isPTZOpen()) {
            closePTZ(isLandScape);
        }

        if (mPTZManager.isAutoOpen()) {
            mPTZManager.setAutoOpen(false);
        }

        if (mPTZManager.isApertureOpen()) {
            mPTZManager.showAperture(false);
            mPTZManager.setApertureOpen(false);
        }

        if (mPTZManager.isZoomOpen()) {
            mPTZManager.showZoom(false);
            mPTZManager.setZoomOpen(false);

        }
        if (mPTZManager.isFocusOpen()) {
            mPTZManager.showFocus(false);
            mPTZManager.setFocusOpen(false);

        }

        if (mPTZManager.isPresetPointOpen()) {
            mPTZManager.showPresetPoint(false);
            mPTZManager.setPresetPointOpen(false);
        }

        mPTZManager.hidePTZPopFrame();
        // 关闭能力集
        closeQuality(isLandScape);
        // 关闭CustomSet
        mQualityControl.showCustomPopFrame(false);
        mQualityControl.setIsCustomOpen(false);

        // 关闭报警
        closeAlarm(isLandScape);

        // 取消双向对讲按钮的选中状态
        mToolbar.getActionButton(ACTION_ENUM.VOICE_TALK).setSelected(false);

    }

    /**
     * 打开能力集，并按当前通道的能力显示画质按钮
     * 
     * @param isLandScape 是否横屏
     */
    private void openQuality(boolean isLandScape) {
        // Reads the first queued action's channel, so the current window must have at least one
        // action when this is called.
        WindowStruct w = mLiveManager.getCurrentWindow(); // 当前的视频窗口
        ChannelInfo channel = w.getLiveActionVector().get(0).getChannel();
        // Nothing is shown unless that channel reports it is playing; then any PTZ-forced single
        // view is undone before the panel opens.
        if (channel != null && channel.isChannelPlaying()) {
            if (isPrePTZMany()) {
                mLiveManager.getLiveViewGroup().doubleClick(true);
                setPrePTZMany(false);
            }

            mQualityControl.openQuality();
            if (!isLandScape) {
                mLiveManager.hidePageIndicator();
                mToolbar.getActionButton(ACTION_ENUM.QUALITY).setSelected(true);
            }

            // Channel type 3 offers only the clear level and forces it as the selection. Other
            // types enable each button from the channel's ability flags and select the channel's
            // current level.
            if (3 == channel.getChannelType()) {
                mQualityControl.supportClear(true);
                mQualityControl.supportBalance(false);
                mQualityControl.supportFluent(false);
                mQualityControl.supportCustom(false);
                mQualityControl.setQualityLevel(QualityControl.LEVEL_CLEAR);
            }
            else {
                mQualityControl.supportClear(channel.getAbilityAndStreamInfo().isAbilitySupportClear());
                mQualityControl.supportBalance(channel.getAbilityAndStreamInfo().isAbilitySupportBalance());
                mQualityControl.supportFluent(channel.getAbilityAndStreamInfo().isAbilitySupportFluent());
                mQualityControl.supportCustom(channel.getAbilityAndStreamInfo().isAbilitySupportCustom());
                if (channel.getAbilityAndStreamInfo().getCurQualityLevel() == QualityControl.LEVEL_CUSTOM) { // 为自定义清晰度，显示自定义
                    mQualityControl.setQualityLevel(QualityControl.LEVEL_CUSTOM);
                }
                else {
                    mQualityControl.setQualityLevel(channel.getAbilityAndStreamInfo().getCurQualityLevel());
                }
            }

        }
    }

    /**
     * 关闭能力集
     * 
     * @param isLandScape 是否时横屏
     */
    private void closeQuality(boolean isLandScape) {
        // Closing is unconditional; in portrait it also deselects the toolbar button and shows the
        // page indicator again.
        mQualityControl.closeQuaity();
        if (!isLandScape) {
            mToolbar.getActionButton(ACTION_ENUM.QUALITY).setSelected(false);
            mLiveManager.showPageIndicator();
        }
    }

    /**
     * 打开雲台
     * 
     * @param isLandScape 是否横屏
     */
    private void openPTZ(boolean isLandScape) {
        // The PTZ frame and arrows are shown on the current window only, and touch on the live
        // group is disabled until closePTZ turns it back on.
        mPTZManager.openPTZ();
        if (!isLandScape) {
            mLiveManager.hidePageIndicator();
            mToolbar.getActionButton(ACTION_ENUM.PTZ).setSelected(true);
        }

        WindowStruct window = mLiveManager.getCurrentWindow();
        window.getPlayViewItemContainer().getPTZControlFrame().setVisibility(View.VISIBLE);
        window.getPlayViewItemContainer().getAllArrowFrame().setVisibility(View.VISIBLE);
        mLiveManager.getLiveViewGroup().setIsTouchEnable(false);
    }

    /**
     * 关闭雲台
     * 
     * @param isLandScape 是否横屏
     */
    private void closePTZ(boolean isLandScape) {
        // Hides the PTZ frame and arrows on whichever window is current at the time of this call,
        // and turns touch on the live group back on.
        mPTZManager.closePTZ();
        if (!isLandScape) {
            mLiveManager.showPageIndicator();
            mToolbar.getActionButton(ACTION_ENUM.PTZ).setSelected(false);
        }

        WindowStruct window = mLiveManager.getCurrentWindow();
        window.getPlayViewItemContainer().getPTZControlFrame().setVisibility(View.INVISIBLE);
        window.getPlayViewItemContainer().getAllArrowFrame().setVisibility(View.INVISIBLE);
        mLiveManager.getLiveViewGroup().setIsTouchEnable(true);
    }

    /**
     * 打开报警
     * 
     * @param isLandScape 是否横屏
     */
    private void openAlarm(boolean isLandScape) {
        // Opening the alarm panel also undoes a PTZ-forced single-window view, like openQuality
        // does.
        mAlarmManager.openAlarm();
        if (!isLandScape) {
            mLiveManager.hidePageIndicator();
            mToolbar.getActionButton(ACTION_ENUM.ALARM).setSelected(true);
        }

        if (isPrePTZMany()) { // 若从多窗口模式进入
            mLiveManager.getLiveViewGroup().doubleClick(true);
            setPrePTZMany(false); // 是否从多窗口模式进入的标志恢复默认值false
        }
    }

    /**
     * 关闭报警
     * 
     * @param isLandScape 是否横屏
     */
    private void closeAlarm(boolean isLandScape) {
        // The alarm panel is hidden and, in portrait, the page indicator and toolbar button are
        // reset; the list data set earlier is left in place.
        mAlarmManager.closeAlarm();
        if (!isLandScape) {
            mLiveManager.showPageIndicator();
            mToolbar.getActionButton(ACTION_ENUM.ALARM).setSelected(false);
        }
    }

    // 到通道界面
    private void gotoChannel() {
        Intent intent = new Intent();
        intent.setClass(this, ChannelActivity.class);
        // Request code 1 tells onActivityResult that the result came from the channel screen.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void gotoPlayBack() {
        super.gotoPlayBack();
    }

    @Override
    protected void gotoConfigure() {
        super.gotoConfigure();
    }

    @Override
    protected void gotoDeviceManager() {
        super.gotoDeviceManager();
    }

    /**
     * 开启检查更新线程
     */
    private void startCheckUpdateTask() {
        new CheckUpdates(this).startCheckUpdatesTask(true, null); // 启动更新检查
    }

    /**
     * 从其他界面返回时，若结果为RESULT_OK则标记需要重新打开预览
     * 
     * @param requestCode 请求码
     * @param resultCode 返回码
     * @param data 返回数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 1 and 3 both set the restart flag on RESULT_OK; onStart reads it to reopen
        // the preview from the first page. Other results leave the flag unchanged.
        switch (requestCode) {
            case 1: // 从通道界面返回
                if (RESULT_OK == resultCode) {
                    setIsFromChannelFrameRestart(true);
                }
                break;
            case 3:
                if (RESULT_OK == resultCode) {
                    setIsFromChannelFrameRestart(true);
                }
                break;
        }

    }

    /**
     * 得到预览的Handler
     * 
     * @return 预览的handler
     */
    public Handler getLiveHandler() {
        // Exposes the main-looper handler created in onCreate.
        return mHandler;
    }

    /**
     * 设置打开云台前是否为多窗口模式
     * 
     * @param isPreMany boolean值，true：多窗口模式进入,false：否
     */
    public void setPrePTZMany(boolean isPreMany) {
        // Set by ptzButtonAction when PTZ forced single-window mode, and cleared by every path
        // that restores the earlier mode.
        mIsPrePTZMany = isPreMany;
    }

    /**
     * 获取打开云台前是否为多窗口模式
     * 
     * @return boolean值，true：多窗口模式进入,false：否
     */
    public boolean isPrePTZMany() {
        return mIsPrePTZMany;
    }

    // 檢查是否需要执行延迟的雲台动作
    public boolean isNeedDoDelayPTZ() {
        // Read by DelayPTZDirectionRunnable to decide whether a queued direction command may still
        // be sent.
        return mIsNeedDoDelayPTZ;
    }

    public void setNeedDoDealyPTZ(boolean needDo) {
        mIsNeedDoDelayPTZ = needDo;
    }

    /**
     * 未在双向对讲时，打开预览声音
     */
    public void requestOpenLiveVoice() {

        // While two-way talk is active the preview audio stays off; HandleTask's close-talk case
        // turns it back on for the window.
        if (!mVoiceTalkControl.getVoiceTalkManager().isTalking()) {
            mLiveManager.requestOpenLiveVoice();
        }
    }

    private void upDateVoiceTalkButtonStatus() {
        // Both the landscape and toolbar talk buttons copy the current window's talking flag.
        boolean isTalk = mLiveManager.getCurrentWindow().isVoiceTalking();
        mVoiceTalkControl.getLandscapeControlbar().getVoiceTalkButton().setSelected(isTalk);
        mToolbar.getActionButton(ACTION_ENUM.VOICE_TALK).setSelected(isTalk);
    }

    /**
     * 获取语音对讲控制类
     * 
     * @return 语音对讲控制类
     */
    public VoiceTalkControl getVoiceTalkControl() {
        // Used by CloseTwoWayTalkAndStopLivePlayTask to reach the voice-talk manager.
        return mVoiceTalkControl;
    }

    /**
     * 处理画质变更
     * 
     * @param setLevel 设置等级
     * @param streamInfo 自定义码流信息
     */
    private void setQualityAction(int setLevel, CurStreamInfo streamInfo) {
        // Without a playing channel on the current window the request is ignored.
        WindowStruct curWindow = mLiveManager.getCurrentWindow();
        ChannelInfo channel = curWindow.getLivePlayingChannelInfo();

        if (channel == null) {
            return;
        }

        // A fixed level that equals the current one is skipped; LEVEL_CUSTOM is always sent,
        // because its stream values can change while the level stays the same.
        int currentLevel = channel.getAbilityAndStreamInfo().getCurQualityLevel(); // 取当前的Level

        // 自定义码流或等级有变化时才设置
        if (QualityControl.LEVEL_CUSTOM == setLevel || currentLevel != setLevel) {

            // The window is marked as configured and its text updated before the task runs;
            // ConfigTask marks it failed and rewrites the text if the device rejects the change.
            curWindow.setStreamConfigSuccess(true);
            // 更新预览显示画质
            String showInfo = Utility.updateWindowTextStreamConfig(channel.getDevice(), channel);
            curWindow.getPlayViewItemContainer().getWindowInfoText().setText(showInfo);
            curWindow.getPlayViewItemContainer().getWindowInfoText().requestLayout();

            // The restart flag depends on the level and on the current stream type (0 is main).
            // LEVEL_CLEAR restarts only from a non-main stream; balance and fluent restart only
            // from the main stream. For example, picking balance while on main gives needReStart
            // true.
            switch (setLevel) {
                case QualityControl.LEVEL_CLEAR:

                    if (0 == channel.getStreamType()) { // 是主码流
                        new ConfigTask(channel, curWindow, false, setLevel, null).execute(null, null, null);

                    }
                    else {
                        new ConfigTask(channel, curWindow, true, setLevel, null).execute(null, null, null);
                    }

                    break;

                case QualityControl.LEVEL_BALANCE:

                    if (0 == channel.getStreamType()) { // 是主码流
                        new ConfigTask(channel, curWindow, true, setLevel, null).execute(null, null, null);
                    }
                    else {
                        new ConfigTask(channel, curWindow, false, setLevel, null).execute(null, null, null);
                    }
                    break;

                case QualityControl.LEVEL_FLUENT:
                    if (0 == channel.getStreamType()) { // 是主码流
                        new ConfigTask(channel, curWindow, true, setLevel, null).execute(null, null, null);
                    }
                    else {
                        new ConfigTask(channel, curWindow, false, setLevel, null).execute(null, null, null);
                    }
                    break;

                case QualityControl.LEVEL_CUSTOM:
                    // 码流类型与当前不同时需重启预览
                    int curStreamType = channel.getStreamType();
                    // For custom, the live play restarts only if the chosen stream type differs
                    // from the current one. streamInfo must be non-null here; the custom set
                    // listener supplies it.
                    int setStreamType = streamInfo.getStreamType();

                    new ConfigTask(channel, curWindow, (curStreamType != setStreamType), setLevel, streamInfo).execute(
                            null, null, null);
                    break;
            }
        }
    }

    /**
     * 保存当前的选中窗口列表
     */
    private void saveSelectedInfo() {
        // Snapshot of the global selection taken before playback stops. Each item is copied into a
        // new object through cloneValue, and applicationVisibleAction later compares this list's
        // size with the live list.
        mLastSelectedList.clear();
        for (SelectedItemInfo selected : GlobalAppManager.getInstance().getSelectedList()) {
            SelectedItemInfo info = new SelectedItemInfo();
            selected.cloneValue(info);
            mLastSelectedList.add(info);
        }
    }

    /**
     * Applies a quality level in the background, then, on the main thread, either restarts live
     * play or updates the window text. The result is used only if the window still plays this
     * exact channel object.
     */
    private class ConfigTask extends AsyncTask<Object, Object, Object> {

        private ChannelInfo mChannel;
        private WindowStruct mWindow;
        private boolean mNeedReStart;
        private int mSetLevel;
        private CurStreamInfo mCurStreamInfo;

        public ConfigTask(ChannelInfo channel, WindowStruct window, boolean needReStar, int setLevel,
                CurStreamInfo streamInfo) {
            mChannel = channel;
            mWindow = window;
            mNeedReStart = needReStar;
            mSetLevel = setLevel;
            mCurStreamInfo = streamInfo;
        }

        @Override
        protected Object doInBackground(Object... params) {

            // The device call runs off the main thread; the ability is fetched again only on
            // success, so the panel and text below see the new values.
            boolean isSucc = mChannel.setQualityLevel(mSetLevel, mCurStreamInfo);
            if (isSucc) {
                mChannel.getAbility();
            }
            return isSucc;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean isSuccess = (Boolean) result;
            // Identity comparison: if the window has switched channels in the meantime, the
            // outcome is dropped without touching the UI.
            if (mWindow.getLivePlayingChannelInfo() != null && mWindow.getLivePlayingChannelInfo() == mChannel) {
                if (isSuccess) {
                    // 重新开始直接预览
                    if (mNeedReStart) {
                        // A stream-type change needs a new live play on the same window, device
                        // and channel.
                        mLiveManager.getPlayControl().startLivePlay(mWindow, mChannel.getDevice(), mChannel);
                    }
                    else { // 直接显示文字
                        String showInfo = Utility.updateQualityText(mChannel.getDevice(), mChannel);
                        mWindow.getPlayViewItemContainer().getWindowInfoText().setText(showInfo);
                    }
                }
                else {
                    // On failure the configured flag is cleared and the window text shows the
                    // failure state.
                    mWindow.setStreamConfigSuccess(false);
                    String state = Utility.updateWindowTextStreamConfigFail(mChannel.getDevice(), mChannel);
                    mWindow.getPlayViewItemContainer().getWindowInfoText().setText(state);
                }

                // Without a restart, the panel's selected level is synced to the channel's level
                // only when this window is still the current one.
                if (!mNeedReStart && mWindow == mLiveManager.getCurrentWindow()) {
                    mQualityControl.setQualityLevel(mChannel.getAbilityAndStreamInfo().getCurQualityLevel());
                }
            }
        }
    }

    /**
     * 延迟雲台滑动处理
     */
    private class DelayPTZDirectionRunnable implements Runnable {
        /**
         * A direction command waiting for its one-second delay. The counter logic in run makes
         * only the last one queued send its command.
         */
        private int mCommandID = -1;
        private int mStopFlag = -1; // 0-开始动作 1-停止动作
        private int mSpeed = -1;
        private int mPosition = -1;
        private WindowStruct mWindow;

        public DelayPTZDirectionRunnable(int iCommandID, int iStopFlag, int iSpeed, WindowStruct window, int iPoistion) {
            mCommandID = iCommandID;
            mStopFlag = iStopFlag;
            mSpeed = iSpeed;
            mWindow = window;
            mPosition = iPoistion;
        }

        @Override
        public void run() {
            // The delayed direction actions are debounced by a shared counter, and only the last
            // one posted runs. Each tap adds one to mDirectionCount and posts one of these runnables
            // one second later. For example, three taps in a row bring the count to 3: the first
            // two runnables only bring it down to 1, and the third finds 1 and sends the command.
            // If the delay flag was cleared in the meantime, the runnable only decrements, so the
            // count still returns to 0.
            if (!isNeedDoDelayPTZ()) {
                mDirectionCount--;
            }
            else if (mDirectionCount != 1) {
                mDirectionCount--;
            }
            else {
                mDirectionCount--;
                mPTZManager.ptzAction(mCommandID, mStopFlag, mSpeed, mWindow);
                mWindow.getPlayViewItemContainer().showArrowAnimation(mStopFlag, mPosition);

            }
        }
    }

    /**
     * 延迟变焦处理
     */
    private class DealyPTZZoomRunnable implements Runnable {
        /**
         * A zoom stop command waiting one second. Unlike the direction runnable it does not check
         * a delay flag, so the last stop queued always runs.
         */
        private int mCommandID = -1;
        private int mStopFlag = -1; // 0-开始动作 1-停止动作
        private int mSpeed = -1;
        private WindowStruct mWindow;

        public DealyPTZZoomRunnable(int iCommandID, int iStopFlag, int iSpeed, WindowStruct window) {
            mCommandID = iCommandID;
            mStopFlag = iStopFlag;
            mSpeed = iSpeed;
            mWindow = window;

        }

        @Override
        public void run() {
            // Each earlier runnable only decrements the counter; the one that finds 1 brings it to
            // 0 and sends the stop, keeping mZoomCount at 0 when nothing is queued.
            if (mZoomCount != 1) {
                mZoomCount--;
            }
            else {
                mZoomCount--;
                mPTZManager.ptzAction(mCommandID, mStopFlag, mSpeed, mWindow);
                mWindow.getPlayViewItemContainer().showFocalLengthAnimation(mStopFlag, mCommandID);
            }
        }
    }

    /**
     * 关闭双向对讲并停止窗口预览的任务
     */
    public class CloseTwoWayTalkAndStopLivePlayTask extends AsyncTask<Object, Object, Object> {

        /**
         * Window whose live play is stopped after talk ends.
         */
        private WindowStruct mWindowStruct;

        public CloseTwoWayTalkAndStopLivePlayTask(WindowStruct windowStruct) {
            mWindowStruct = windowStruct;
        }

        @Override
        protected Object doInBackground(Object... params) {
            // Stopping talk runs off the main thread; the UI changes follow in onPostExecute.
            getVoiceTalkControl().getVoiceTalkManager().stopVoiceTalk();
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Both talk buttons are deselected and every window's talking flag is cleared, not
            // just this window's.
            mToolbar.getActionButton(ACTION_ENUM.VOICE_TALK).setSelected(false);
            mLiveManager.getLandscapeControlbar().getVoiceTalkButton().setSelected(false);

            for (WindowStruct w : mLiveManager.getWindowStructList()) {
                w.setIsVoiceTalking(false); // 设置窗口双向语音对讲状态false
            }

            // 只保留第一个预览动作
            Vector<BaseAction> queue = mWindowStruct.getLiveActionVector();
            // Cuts the action queue down to its first entry. For example, a queue of three loses
            // entries 1 and 2, and entry 0 is then stopped if the window is playing or requesting
            // play.
            if (queue.size() > 1) {
                Vector<BaseAction> removeVector = new Vector<BaseAction>();
                for (int i = 1; i < queue.size(); i++) {
                    removeVector.add(queue.get(i));
                }
                queue.removeAll(removeVector);
            }

            // 关闭通道的预览
            if ((mWindowStruct.getWindowStatus() == WindowStruct.WindowStatusEnum.PLAYING)
                    || (mWindowStruct.getWindowStatus() == WindowStruct.WindowStatusEnum.REQUEST_PLAYING)) {
                // In the playing and requesting states the queue is expected to hold at least one
                // action.
                queue.get(0).stopPlaying();
            }
        }
    }

    /**
     * 隐藏控制条--线程
     */
    private class HideLandToolFrameTask extends AsyncTask<Object, Object, Object> {

        /**
         * Polls every 500 ms until the counter reaches MAX_SUB_COUNT. Touches, an open custom
         * pop-up, open PTZ sub pop-ups or an open alarm panel reset the counter, and a rotation to
         * portrait sets it to the limit.
         */
        @Override
        protected Object doInBackground(Object... params) {

            // 计数达到上限（约8秒无操作）后隐藏
            while (mSubCount < MAX_SUB_COUNT) {
                try {
                    Thread.sleep(500); // 休眠500毫秒再执行
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (isLandscape()) {
                    // 检查 CustomSet 是否打开
                    if (mQualityControl.isCustomOpen()) {
                        mSubCount = 0;
                    }

                    // PopFrame打开时推迟隐藏
                    if (mPTZManager.isApertureOpen() || mPTZManager.isZoomOpen() || mPTZManager.isFocusOpen()
                            || mPTZManager.isPresetPointOpen()) {
                        mSubCount = 0;
                    }

                    // 报警
                    if (mAlarmManager.isAlarmOpen()) {
                        mSubCount = 0;
                    }

                }

                // Locks the activity, the same lock showLandToolTask takes to reset the counter.
                synchronized (RealPlayActivity.this) {
                    mSubCount++;
                }
            }

            // 任务结束
            mHideTaskRunning = false;
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {

            boolean isLandScape = GlobalApplication.getInstance().isLandScape();

            // Orientation is checked again here because the device may have rotated back to
            // portrait during the wait. In portrait the frames must stay as they are, and a task
            // started by a touch since then hides them itself.
            if (isLandScape && !mHideTaskRunning) {
                // The landscape bar, PTZ pop-ups, alarm frame and custom pop-up are hidden
                // together.
                mLiveManager.hideLandscapeToolbarFrame();

                mPTZManager.hidePTZPopFrame();
                mAlarmManager.hideAlarmFrame();

                mQualityControl.showCustomPopFrame(false);
            }
        }
    }

    /**
     * 登錄線程
     */
    private class LoginThread extends Thread {
        /**
         * One thread per stored device, started by LoginAsyncTask.
         */
        private DeviceInfo mDevice;

        public LoginThread(DeviceInfo device) {
            mDevice = device;
        }

        @Override
        public void run() {
            // login blocks on this worker thread. Any status other than FAIL updates the stored
            // device and rebuilds its channels.
            DeviceInfo.DEVICE_STATUS_ENUM loginStatus = mDevice.login();
            if (DeviceInfo.DEVICE_STATUS_ENUM.FAIL != loginStatus) {
                GlobalAppManager.getInstance().getDeviceManager().modifyDevice(mDevice);
                GlobalAppManager.getInstance().getDeviceManager().reCreateDeviceChannels(mDevice);
            }

            boolean isSelected = false;
            // Devices are matched to the selected list by ID. A device with no selected channel is
            // logged out again, so only devices needed for the preview stay logged in.
            for (SelectedItemInfo selected : GlobalAppManager.getInstance().getSelectedList()) {
                if (selected.getDeviceID() == mDevice.getID()) {
                    isSelected = true;
                    break;
                }
            }

            if (!isSelected) {
                mDevice.logout();
            }

            // The decrement is done under mLock, since all device threads change the counter.
            synchronized (mLock) {
                mLoginCount--;
            }

            // 最后一个线程执行完
            if (mLoginCount <= 0) {
                // The thread that brings the counter to zero or below sets the flag that
                // LoginAsyncTask polls.
                mIsFinishLogin = true;
            }
        }
    }

    /**
     * 登錄並預覽的異步任務線程
     */
    private class LoginAsyncTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... params) {
            // With no stored devices the login counts as finished at once, and the preview opens
            // with nothing to show.
            if (GlobalAppManager.getInstance().getDeviceList().size() <= 0) {
                mIsFinishLogin = true;
            }
            else {
                // The counter is set to the device count before any thread starts, so an early
                // finisher cannot bring it to zero too soon.
                mLoginCount = GlobalAppManager.getInstance().getDeviceList().size();

                for (DeviceInfo device : GlobalAppManager.getInstance().getDeviceList()) {
                    new LoginThread(device).start();
                }
            }

            // Polls every 200 ms until all logins finish. This task was started with execute(), so
            // other execute() tasks queue behind it on the serial executor until then.
            while (!mIsFinishLogin) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // 预览
            openLastLive();
        }
    }

    /**
     * 获取能力集压缩率的线程
     */
    private class GetAbilityCompressTask extends AsyncTask<Object, Object, Object> {
        /**
         * The window, device and channel are fixed when the task is created; the result is checked
         * against the window's state when the task ends.
         */
        private WindowStruct mWindow = null;
        private DeviceInfo mDevice = null;
        private ChannelInfo mChannel = null;

        // 设置线程运行所对应的窗口、设备、通道信息
        public GetAbilityCompressTask(WindowStruct w, DeviceInfo d, ChannelInfo c) {
            mWindow = w;
            mChannel = c;
            mDevice = d;
        }

        @Override
        protected Object doInBackground(Object... params) {

            // Fetches the channel's ability off the main thread; nothing is passed to
            // onPostExecute.
            mChannel.getAbility(); // 线程中取回通道的能力集

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {

            // 正在预览的窗口显示画质信息
            if (mChannel.isChannelPlaying()) {
                // The quality text is updated only if the channel still plays and the window is
                // still in the PLAYING state.
                if (mWindow.getWindowStatus() == WindowStruct.WindowStatusEnum.PLAYING) {
                    String info = Utility.updateQualityText(mDevice, mChannel);
                    mWindow.getPlayViewItemContainer().getWindowInfoText().setText(info);
                }
            }

            // 确保当前Window选中
            if (mWindow.getPlayViewItemContainer().getWindowLayout().isWindowSelected()) {
                // The panel is reopened only if the window is still selected, the quality panel is
                // open, and the window's first channel matches the fetched one by device ID,
                // channel type and number.
                if (mQualityControl.isQuaityOpen()) {

                    // 获取当前窗口的通道信息
                    ChannelInfo c = mWindow.getLiveActionVector().get(0).getChannel();

                    if ((c.getDeviceID() == mChannel.getDeviceID()) && (c.getChannelType() == mChannel.getChannelType())
                            && (c.getChannelNo() == mChannel.getChannelNo())) {

                        boolean isLandscape = GlobalApplication.getInstance().isLandScape();
                        openQuality(isLandscape);
                    }
                }
            }
        }
    }

    /**
     * 预览任务管理线程
     */
    public class HandleTask extends AsyncTask<Object, Object, Object> {

        /**
         * Every action in this task runs while holding the static mHandleLock, so screenshots and
         * voice changes from separate tasks never overlap.
         */
        private LIVE_TASK_ACTION action;
        private WindowStruct mWindow;

        public HandleTask(LIVE_TASK_ACTION a, WindowStruct w) {
            action = a;
            mWindow = w;
        }

        @Override
        protected Object doInBackground(Object... params) {
            synchronized (mHandleLock) {
                switch (action) {
                    case PICTURE_SHOT:
                        // A result of 1 means the shot succeeded. The still-shot flag is cleared
                        // in every case, so a failure does not block the next capture.
                        int result = mLiveManager.requestPicShot(mWindow);
                        mLiveManager.setStillShotPicture(false);
                        if (1 == result) {
                            return true;
                        }
                        else {
                            return false;
                        }
                    case OPEN_LIVE_VOICE:
                        mLiveManager.startSelectedWindowVoice(mWindow);
                        break;
                    case CLOSE_LIVE_VOICE:
                        mLiveManager.requestStopAllLiveVoice();
                        break;
                    case OPEN_TWOWAY_VOICE_TALK:
                        // Any talk on any window is closed first. Preview audio stops only if the
                        // new talk starts, and the running flag is cleared either way.
                        mVoiceTalkControl.closeTwoWayTalk(mLiveManager.getWindowStructList());

                        boolean isSuccess = mVoiceTalkControl.startTwoWayTalk(mWindow);
                        // 对讲成功时停止本地语音
                        if (isSuccess) {
                            mLiveManager.requestStopAllLiveVoice();
                        }
                        mVoiceTalkControl.setVoiceTalkRunning(false);
                        return isSuccess;

                    case CLOSE_TWOWAY_VOICE_TALK:
                        mVoiceTalkControl.closeTwoWayTalk(mLiveManager.getWindowStructList());
                        // 恢复本地语音
                        mLiveManager.startSelectedWindowVoice(mWindow);
                        mVoiceTalkControl.setVoiceTalkRunning(false);
                        break;
                }
                // Voice open and close steps return true; only the screenshot and open-talk
                // results reach onPostExecute as real outcomes.
                return true;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            switch (action) {
                case PICTURE_SHOT:
                    // The capture toast appears only on success. A failed talk start shows the
                    // text for the manager's last error code, and the buttons are refreshed in
                    // both talk cases.
                    if ((Boolean) result) {
                        mLiveManager.showCapturePicToastFrame();
                    }
                    break;
                case OPEN_TWOWAY_VOICE_TALK:
                    upDateVoiceTalkButtonStatus();
                    if (!(Boolean) result) {
                        String str = GlobalApplication.getInstance().getInfoManager()
                                .getErrorStringByID(mVoiceTalkControl.getVoiceTalkManager().getVoiceTalkLastErrorCode());
                        CustomToast.makeText(getBaseContext(), str, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case CLOSE_TWOWAY_VOICE_TALK:
                    upDateVoiceTalkButtonStatus();
                    break;
            }
        }
    }

    @Override
    protected void onReceiveScreenBroadcastStatus(Context context, Intent intent) {
        
        // Screen on and off events act only while onStop has not run, so they do not repeat the
        // stop or replay that onStop and onStart perform.
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            Log.i(TAG, "解锁 " + isActivityStop());
            if (!isActivityStop()) { // false:onStop()没有跟随屏幕锁屏执行
                applicationVisibleAction(true);
            }
        }
        else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            Log.i(TAG, "锁屏  " + isActivityStop());
            if (!isActivityStop()) {
                // Turning the screen off closes the panels and then saves and stops everything,
                // the same as going to the background.
                closeAllControl();
                applicationVisibleAction(false);
            }
        }
    }

    /**
     * 可见时恢复预览；不可见时保存选中列表并停止各种动作
     * 
     * @param isVisible 是否可见
     */
    private void applicationVisibleAction(boolean isVisible) {
        // Only the list sizes are compared. For example, 4 saved items and 4 current ones count as
        // the same even if the channels differ, so rePlayLive runs; a size change reopens from
        // page 0.
        if (isVisible) {

            boolean sameWindow = true;
            if (GlobalAppManager.getInstance().getSelectedList().size() != mLastSelectedList.size()) {
                sameWindow = false;
            }

            // 选中列表有变化，从第一页开始预览
            if (!sameWindow) {
                mLiveManager.getLiveViewGroup().setCurrentPage(0);
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mLiveManager.openFirstScreenLive();
                    }
                });
            }
            else { // 否则重新开始播放
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mLiveManager.rePlayLive();
                    }
                });
            }

        }
        else {
            // The selection is saved before the streams stop, so the snapshot holds what was on
            // screen.
            saveSelectedInfo();
            mLiveManager.stopAllLive();
            closeAllControl();

        }
    }

    /**
     * 设置是首次启动，即第一次执行onStart
     */
    public void setIsFirstOnStart(boolean isFirst) {
        mIsFirstOnStart = isFirst;
    }

    public boolean isFirstOnStart() {
        return mIsFirstOnStart;
    }

    public void setIsFromChannelFrameRestart(boolean needReRestart) {
        mIsFromChannelFrameRestart = needReRestart;
    }

    public boolean isFromChannelFrameRestart() {
        return mIsFromChannelFrameRestart;
    }

    /**
     * Set by onActivityResult and read and cleared in onStart.
     */
    private boolean mIsFromChannelFrameRestart;

    /**
     * The confirm button stops the background service and starts the exit sequence; the cancel
     * button closes the dialog and does nothing else.
     */
    private AlertDialog createExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.hint); // 设置对话框标题
        builder.setMessage(R.string.logout_app);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { // 确定按钮执行事件

                stopService(new Intent(RealPlayActivity.this, EmptyService.class));
                RealPlayActivity.this.doExit();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        return builder.create();
    }

    private void doExit() {
        // 退出进度对话框
        mExitdialog = new ProgressDialog(this);
        mExitdialog.setMessage(getString(R.string.logoutting));
        mExitdialog.setIndeterminate(true);
        mExitdialog.setCancelable(false);
        mExitdialog.show();

        // Streams and panels are stopped on the main thread, and device watching is stopped,
        // before the background cleanup starts.
        mLiveManager.stopAllLive();
        closeAllControl();

        // 停止设备的检测
        GlobalAppManager.getInstance().getDeviceManager().stopWatchDeviceThread();

        AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {

            @Override
            protected Object doInBackground(Object... params) {

                // The selection is rebuilt before the database is closed in the same background
                // step.
                mSelectedChannelManager.reCreateAllSelected(true);

                GlobalAppManager.getInstance().getDbEngine().closeDB();

                // 等待所有预览停止
                boolean isAllNotPlaying = false;
                // Waits at most 10 rounds of 500 ms, about 5 seconds, for every window to stop
                // playing, and then continues anyway.
                int maxCount = 10; // Max等待次数
                int unitWaitTime = 500; // 单次等待时间
                int runCount = 0; // 当前次数
                while (!isAllNotPlaying) {

                    if (runCount >= maxCount) {
                        break;
                    }

                    runCount++;
                    isAllNotPlaying = true;
                    for (WindowStruct w : mLiveManager.getWindowStructList()) {
                        if (w.getRealPlay().isPlaying()) {
                            isAllNotPlaying = false;
                            break;
                        }
                    }

                    if (!isAllNotPlaying) {
                        try {
                            Thread.sleep(unitWaitTime);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // The SDK cleanup runs only after that wait.
                HCNetSDK.getInstance().NET_DVR_Cleanup();

                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                // The dialog is dismissed and the activity finished before a separate thread kills
                // the process.
                mExitdialog.cancel();
                // 关闭Activity
                RealPlayActivity.this.finish();

                Thread killThread = new Thread(null, new Runnable() {

                    @Override
                    public void run() {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });

                killThread.start();
            }
        };
        task.execute(null, null, null);
    }

    /**
     * 捕捉后退键，弹出退出对话框
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and the exit dialog is posted to the handler; all other keys go to the
        // base class.
        boolean result = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    createExitDialog().show();
                }
            });
            result = true;
        }
        else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    private void showLiveGuide() {

        // Preference "real_play" defaults to true, so the guide shows until some guide tap stores
        // false.
        SharedPreferences config = getSharedPreferences("system_config", MODE_PRIVATE);
        mIsFirstGoToLive = config.getBoolean("real_play", true);

        if (mIsFirstGoToLive) {
            mGuideRealPlayFrame.setVisibility(View.VISIBLE);
        }
    }

    private void hideLiveGuide() {

        // Only while the guide has not been dismissed does this write false with commit, which
        // saves it at once, hide the overlay and clear the field.
        if (mIsFirstGoToLive) {
            SharedPreferences config = getSharedPreferences("system_config", MODE_PRIVATE);
            SharedPreferences.Editor editor = config.edit();
            editor.putBoolean("real_play", false);
            editor.commit();

            mGuideRealPlayFrame.setVisibility(View.GONE);
            mIsFirstGoToLive = false;
        }

    }

    public void getAbilityCompress(WindowStruct window, ChannelInfo c) {
	    
    }
}
