/*
 * Starts and stops live preview of one channel in one play window, each on an AsyncTask so that
 * device calls and waits run off the UI thread. LiveStartTask checks login and surface, starts the
 * stream with a sub-to-main fallback, waits for the player, then reports to PlayControl.
 * stopPlaying launches LiveStopTask only when the stop flag was unset. That task waits for the
 * start to finish before stopping the player, and updateStopUI then resets the window and runs the
 * newest queued action.
 */
package com.bradalor.nethdstratus.realplay;

import android.os.AsyncTask;
import android.view.Surface;
import android.view.View;
import android.widget.Toast;

import com.hikvision.netsdk.HCNetSDK;
import com.bradalor.nethdstratus.R;
import com.bradalor.nethdstratus.component.CustomToast;
import com.bradalor.nethdstratus.devicemanager.ChannelInfo;
import com.bradalor.nethdstratus.devicemanager.DeviceInfo;
import com.bradalor.nethdstratus.devicemanager.DeviceManager;
import com.bradalor.nethdstratus.global.GlobalApplication;
import com.bradalor.nethdstratus.util.Utility;

import java.util.Vector;

public class LiveAction extends BaseAction {
	
	String TAG = LiveAction.class.getSimpleName();

	// 是否发起终止
	private volatile boolean mIsShouldFinishedAction = false;

	// 是否已完成开始过程
	private volatile boolean mIsFinishStart = false;

	// 最后的错误码
	private int mLastErrorCode = -1;
	
	/**
	 * Shared by the relay countdown thread and LiveStopTask: whichever side sets it to true first
	 * changes how the other finishes.
	 */
	private volatile boolean mIsCountDownThreadFinish = false;
	
	public LiveAction(PlayControl control, WindowStruct windowStruct, DeviceInfo deviceInfo, ChannelInfo channelInfo) {
		super(control, windowStruct, deviceInfo, channelInfo);
	}
	/**
	 * Live preview has no login step of its own; the start task only requires that the device
	 * already has a non-negative user ID.
	 */
	@Override
	public void deviceLogin() {
		
	}

	@Override
	public void startPlaying() {
		// 更新窗口状态
		mWindowStruct.setWindowStatus(WindowStruct.WindowStatusEnum.PLAYING);
		mWindowStruct.getPlayViewItemContainer().getRefreshImageView().setVisibility(View.GONE);
		
		//刷新最后操作时间
		mDeviceInfo.refreshLastActionTime();
		
		// A stop requested before the task reaches its play call makes it return false without
		// starting the stream.
		new LiveStartTask().execute(null, null, null);
	}

	@Override
	public synchronized void stopPlaying() {
		// The synchronized method plus this flag check mean that concurrent callers, such as the
		// countdown thread and the UI, start only one LiveStopTask for this action.
		if (!isShouldFinishedAction()) {
			setShouldFinishedAction(true);
			// 更新窗口状态
			mWindowStruct.setWindowStatus(WindowStruct.WindowStatusEnum.REQUEST_STOPING);
			//刷新最后操作时间
			mDeviceInfo.refreshLastActionTime();
			
			new LiveStopTask().execute(null, null, null);
		}
	}

	public void setShouldFinishedAction(boolean shouldFinished) {
		this.mIsShouldFinishedAction = shouldFinished;
	}

	public boolean isShouldFinishedAction() {
		return mIsShouldFinishedAction;
	}

	public void setFinishedStart(boolean isFinishedStart) {
		this.mIsFinishStart = isFinishedStart;
	}

	public boolean isFinishedStart() {
		return mIsFinishStart;
	}

	private class LiveStartTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... args) {
			
			mWindowStruct.getPlayViewItemContainer().getRefreshImageView().setVisibility(View.GONE);
			
			int userID = mDeviceInfo.getUserID();

			if (userID < 0) {
				mLastErrorCode = 8004; // 用户没有登录
				return false;
			} else {

				// 获取surface并判断是否有效
				Surface surface = mWindowStruct.getPlayViewItemContainer().getSurfaceView().getHolder().getSurface();
				
				// mChannelInfo is replaced by the current channel, so the error text and
				// LiveStopTask use this same object.
				ChannelInfo currentChannel = DeviceManager.getCurrentChannel(mChannelInfo);
				mChannelInfo = currentChannel;

				// 检查surface
				if (!surface.isValid()) {
					// The surface gets one 800 ms grace period to become valid before the task
					// fails.
					try {
						Thread.sleep(800);
					} catch (InterruptedException e) {
					}
					if (!surface.isValid()) {
						// 播放失败：Surface还没有初始化好
						mLastErrorCode = 8002;
						return false;
					}
				}

				// 如果未发起停止，则继续
				if (!isShouldFinishedAction()) {
					// 获取通道能力
					currentChannel.getAbility();
					// 获取当前码流类型
					int streamtype = currentChannel.getStreamType();

					// 发起播放
					boolean startSucc = mWindowStruct
							.getRealPlay()
							.startPlay(userID, currentChannel.getChannelType(),
									currentChannel.getChannelNo(), streamtype,
									mWindowStruct.getPlayViewItemContainer().getSurfaceView(), mDeviceInfo);

					if (!startSucc) {
						mLastErrorCode = HCNetSDK.getInstance()
								.NET_DVR_GetLastError(); // 播放失败
					}

					// 子码流因这些错误码播放失败时，改用主码流
					if (!startSucc
							&& streamtype == 1
							&& (mLastErrorCode == HCNetSDK.NET_DVR_NOSUPPORT
									|| mLastErrorCode == 404
									|| (mLastErrorCode >= 410 && mLastErrorCode <= 419))) {
						// 不支持子流
						currentChannel.getStreamConfig()
								.setNotSupportSubStream();
						// The fallback runs only when the sub stream (type 1) fails with one of
						// the listed codes. The channel is then marked as lacking a sub stream and
						// its ability is read again. Play is retried once on stream 0, which also
						// becomes the channel's stored stream type.
						currentChannel.getAbility();
						streamtype = 0;
						currentChannel.setStreamType(streamtype);

						startSucc = mWindowStruct
								.getRealPlay()
								.startPlay(userID,
										currentChannel.getChannelType(),
										currentChannel.getChannelNo(),
										streamtype,
										mWindowStruct
												.getPlayViewItemContainer()
												.getSurfaceView(), mDeviceInfo);

						if (!startSucc) {
							mLastErrorCode = HCNetSDK.getInstance()
									.NET_DVR_GetLastError(); // 播放失败
						}
					}

					// 等待开始预览动作完成
					for (int i = 0; i < 200; i++) {
						// Polls every 100 ms for up to 200 checks, about 19.9 s of sleeping
						// because the last check stops the player instead of sleeping.
						if (!mWindowStruct.getRealPlay()
								.isRealPlayActionFinish()) {
							if (199 == i) {
								mWindowStruct.getRealPlay().stopPlay();
								mLastErrorCode = 8000; // 等待超时
								return false;
							}
							// 每等100ms
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} else {
							// A finished action that reported success but left the player not
							// playing is also treated as a timeout. A failed start simply breaks
							// out of the loop and returns false.
							if (startSucc
									&& !mWindowStruct.getRealPlay()
											.isPlaying()) {
								mWindowStruct.getRealPlay().stopPlay();
								mLastErrorCode = 8000;
								return false;
							}
							break;
						}
					}

					if (startSucc == true) {
						// 开始成功,标记摄像机为开启状态
						currentChannel.setPlaying(true);
					}

					return startSucc;
				}
			}

			// 操作失败
			return false;
		}

		@Override
		protected void onPostExecute(Object isSuccess) {

			// 隐藏等待动画
			mWindowStruct.getPlayViewItemContainer().getProgressBar().setVisibility(View.INVISIBLE);

			ChannelInfo currentChannel = DeviceManager
					.getCurrentChannel(mChannelInfo);

			// 如果未发起停止
			if (!isShouldFinishedAction()) {
				// 显示播放失败
				if (!(Boolean) isSuccess) {

					// 设置窗口状态
					mWindowStruct
							.setWindowStatus(WindowStruct.WindowStatusEnum.PLAY_FAIL);

					// The failure text is the device name, a dash, the channel name, then the
					// error string in brackets: device "Gate" and channel "Ch1" give "Gate-Ch1
					// [error text]".
					String failString = GlobalApplication.getInstance()
							.getInfoManager().getErrorStringByID(mLastErrorCode);
					String failInfo = new StringBuilder(
							String.valueOf(mDeviceInfo.getName())).append("-")
							.append(mChannelInfo.getName()).append(" [")
							.append(failString).append("]").toString();
					mWindowStruct.getPlayViewItemContainer().getWindowInfoText().setText(failInfo);

					// 显示刷新按钮
					mWindowStruct.getPlayViewItemContainer().getRefreshImageView().setVisibility(View.VISIBLE);
				}else{
					String info = Utility.updateQualityText(mDeviceInfo,currentChannel);
					
					// 显示播放信息
					mWindowStruct.getPlayViewItemContainer().getWindowInfoText().setText(info);
					mWindowStruct.getPlayViewItemContainer().getWindowInfoText().requestLayout();

					//代理设备启动倒计时线程
					if(mDeviceInfo.getDeviceIDConnetionMode() == 1){
						// For connection mode 1, the countdown allows 600 one-second sleeps, about
						// ten minutes of play. It then calls stopPlaying itself, unless a stop has
						// already set mIsCountDownThreadFinish.
						CustomToast.makeText(mPlayControl.getRealPlayActivity().getBaseContext(), R.string.conn_relay_toast, Toast.LENGTH_LONG).show();
						new Thread(new Runnable() {
							@Override
							public void run() {
								mIsCountDownThreadFinish = false;
								int count = 600;
								while(!mIsCountDownThreadFinish && count-- > 0){
									try {
										Thread.sleep(1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}

								// Setting the flag before stopPlaying tells
								// LiveStopTask.onPostExecute that the stop came from the
								// countdown.
								if(!mIsCountDownThreadFinish){
									mIsCountDownThreadFinish = true;
									stopPlaying();
								}
							}
						}).start();
					}
				}

				mPlayControl.onLiveStartFinish(mWindowStruct, mDeviceInfo,
						currentChannel, (Boolean) isSuccess);
			}

			// 设置开始完成,让结束的线程可继续执行
			setFinishedStart(true);
		}
	}

	private class LiveStopTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {

			// 等待开始完成
			for (int i = 0; i < 500; i++) {
				// Waits in 50 ms steps, up to 500 checks (about 25 s), for the start task to mark
				// itself finished. If it never does, the player is not stopped, but onPostExecute
				// still resets the UI.
				if (!isFinishedStart()) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				} else {
					if (mWindowStruct.getRealPlay().isPlaying()) {
						// 执行停止流程
						mWindowStruct.getRealPlay().stopPlay();

						// 标记摄像机停止
						ChannelInfo currentChannel = DeviceManager
								.getCurrentChannel(mChannelInfo);
						if (currentChannel != null) {
							currentChannel.setPlaying(false);
						}
					}
					break;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object isSuccess) {

			updateStopUI();
			
			// If the countdown set the flag first, the refresh icon is shown so that play can be
			// restarted. Otherwise the flag is set here, so a running countdown exits without
			// calling stopPlaying.
			if(mIsCountDownThreadFinish){
				mWindowStruct.getPlayViewItemContainer().getRefreshImageView().setVisibility(View.VISIBLE);
			}else{
				mIsCountDownThreadFinish = true;
			}
		}
	}

	private void updateStopUI() {
		// 执行停止动作后，将无效的动作删除(仅保留最后一个)
		Vector<BaseAction> actionsVector = mWindowStruct
				.getLiveActionVector();

		// Keeps only the newest queued action: [A, B, C] drops A and B and keeps C, while a single
		// entry is cleared.
		if (actionsVector.size() > 1) {
			Vector<BaseAction> needRemoveVector = new Vector<BaseAction>();
			for (int i = 0; i < actionsVector.size() - 1; i++) {
				needRemoveVector.add(actionsVector.get(i));
			}
			actionsVector.removeAll(needRemoveVector);
		} else if (actionsVector.size() == 1) {
			actionsVector.clear();
		}

		mWindowStruct.setWindowStatus(WindowStruct.WindowStatusEnum.IDLE);
		mWindowStruct.getPlayViewItemContainer().getWindowInfoText().setText(" ");
		
		mWindowStruct.getPlayViewItemContainer().getRefreshImageView().setVisibility(View.INVISIBLE);

		// An action left over, possible only when more than one was queued, is dispatched by type
		// to login or live start; otherwise the surface and progress bar are hidden.
		if (actionsVector.size() > 0) {
			BaseAction nextAction = actionsVector.get(0);
			actionsVector.clear();

			if (nextAction instanceof LoginAction) {
				mPlayControl.loginDevice(mWindowStruct, nextAction
						.getDevice(), nextAction.getChannel());
			} else if (nextAction instanceof LiveAction) {
				mPlayControl.startLivePlay(mWindowStruct, nextAction
						.getDevice(), nextAction.getChannel());
			}
		} else {

			mWindowStruct.getPlayViewItemContainer().getSurfaceView().setVisibility(
					View.INVISIBLE);
			mWindowStruct.getPlayViewItemContainer().getProgressBar().setVisibility(
					View.INVISIBLE);
		}
	}
}
