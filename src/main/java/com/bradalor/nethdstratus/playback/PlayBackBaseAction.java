package com.bradalor.nethdstratus.playback;

import com.bradalor.nethdstratus.devicemanager.ChannelInfo;
import com.bradalor.nethdstratus.devicemanager.DeviceInfo;
import com.bradalor.nethdstratus.realplay.WindowStruct;

/**
 * The Class PlayBackBaseAction.
 */
public abstract class PlayBackBaseAction {
	
	/** The m play control. */
	protected PlayBackControl mPlayControl;
	
	/** The m window struct. */
	protected WindowStruct mWindowStruct;
	
	/** The m device info. */
	protected DeviceInfo mDeviceInfo;
	
	/** The m channel info. */
	protected ChannelInfo mChannelInfo;
	
	
	
	/**
	 * Instantiates a new play back base action.
	 *
	 * @param control the control
	 * @param struct the struct
	 * @param device the device
	 * @param channel the channel
	 */
	public PlayBackBaseAction(PlayBackControl control, WindowStruct struct, DeviceInfo device, ChannelInfo channel) {
		mPlayControl = control;
		mWindowStruct = struct;
		mDeviceInfo = device;
		mChannelInfo = channel;
	}
	
	/**
	 * Gets the play control.
	 *
	 * @return the play control
	 */
	public PlayBackControl getPlayControl() {
		return mPlayControl;
	}
	
	/**
	 * Gets the window struct.
	 *
	 * @return the window struct
	 */
	public WindowStruct getWindowStruct() {
		return mWindowStruct;
	}
	
	/**
	 * Gets the device.
	 *
	 * @return the device
	 */
	public DeviceInfo getDevice() {
		return mDeviceInfo;
	}
	
	/**
	 * Gets the channel.
	 *
	 * @return the channel
	 */
	public ChannelInfo getChannel() {
		return mChannelInfo;
	}
	
	/**
	 * Logs in to the device.
	 */
	public abstract void deviceLogin();
	
	/**
	 * Starts playing.
	 */
	public abstract void startPlaying();
	
	/**
	 * Stops playing.
	 */
	public abstract void stopPlaying();

}
