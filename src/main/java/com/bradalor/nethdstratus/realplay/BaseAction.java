/*
 * Holds the context every play-window action shares: the PlayControl that dispatches it, the
 * target window, and the device and channel it acts on, all set at construction and exposed
 * through getters. Subclasses supply the three steps: deviceLogin, startPlaying and stopPlaying.
 */
package com.bradalor.nethdstratus.realplay;

import com.bradalor.nethdstratus.devicemanager.ChannelInfo;
import com.bradalor.nethdstratus.devicemanager.DeviceInfo;

abstract public class BaseAction {
	
	// PlayControl对象
	protected PlayControl mPlayControl;
	
	// 播放窗口对象 
	protected WindowStruct mWindowStruct = null;
	
	// 该次动作的设备对象
	protected DeviceInfo mDeviceInfo = null;
	
	// 该次动作的当前通道对象
	protected ChannelInfo mChannelInfo = null;
	
	/**
     * 构造函数
	 * @param control PlayControl对象
	 * @param windowStruct 播放窗口对象
	 * @param deviceInfo 设备对象
	 * @param channelInfo 通道对象
     */
	public BaseAction(PlayControl control, WindowStruct windowStruct, DeviceInfo deviceInfo, ChannelInfo channelInfo) {
		super();
		this.mPlayControl = control;
		this.mWindowStruct = windowStruct;
		this.mDeviceInfo = deviceInfo;
		this.mChannelInfo = channelInfo;
	}

	/**
	 * 获取PlayControl对象
	 */
	public PlayControl getPlayControl() {
		return mPlayControl;
	}
	
	/**
	 * 获取WindowStruct对象
	 */
	public WindowStruct getWindowStruct() {
		return mWindowStruct;
	}
	
	/**
	 * 获取该次动作的设备对象
	 */
	public DeviceInfo getDevice() {
		return mDeviceInfo;
	}
	
	/**
	 * 获取该次动作的当前通道对象
	 */
	public ChannelInfo getChannel() {
		return mChannelInfo;
	}
	
	/**
	 * A subclass may leave a step empty, as LiveAction does with deviceLogin.
	 */
	public abstract void deviceLogin();
	
	public abstract void startPlaying();
	
	public abstract void stopPlaying();
}
