/*
 * Holds one favorite entry for display. The device, channel type, number and device name go to the
 * parent child-item type, and this class adds a favorite ID and a changeable channel name.
 */
package com.bradalor.nethdstratus.channelmanager;

public class ShowFavoriteItemInfo extends ShowChildInfo
{
	private long mFavoriteID;
	private String mChannelName = "";
	public ShowFavoriteItemInfo(long favoriteID, long deviceID, int channelType, int channelNo,String deviceName, String channelName)
	{
		super(deviceID, channelType, channelNo, deviceName);
		mFavoriteID = favoriteID;
		mChannelName = channelName;
	}
	
	public void setChannelName(String name)
	{
		mChannelName = name;
	}
	
	public String getChannelName()
	{
		return mChannelName;
	}
	
	public long getFavoriteID()
	{
		return mFavoriteID;
	}
}
