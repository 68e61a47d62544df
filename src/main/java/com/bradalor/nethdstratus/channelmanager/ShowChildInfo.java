package com.bradalor.nethdstratus.channelmanager;

import com.bradalor.nethdstratus.devicemanager.ChannelInfo;
import com.bradalor.nethdstratus.devicemanager.DeviceInfo;
import com.bradalor.nethdstratus.global.GlobalAppManager;

/**
 * One channel row of an expandable group (device or favourite).
 */
public class ShowChildInfo
{
    private long mDeviceID;
    private int mChannelType;
    private int mChannelNo;
    /**
     * Kept as given at construction, unlike the channel name, which getName looks up on every
     * call.
     */
    private String mDeviceName;
    /**
     * Written by syncSelection from the pick.
     */
    private boolean mIsItemSelected = false;

    public ShowChildInfo(long deviceID, int channelType, int channelNo, String deviceName)
    {
        mDeviceID = deviceID;
        mChannelType = channelType;
        mChannelNo = channelNo;
        mDeviceName = deviceName;
    }

    public long getDeviceID()
    {
        return mDeviceID;
    }

    public int getChannelType()
    {
        return mChannelType;
    }

    public int getChannelNo()
    {
        return mChannelNo;
    }

    public String getDeviceName()
    {
        return mDeviceName;
    }

    /**
     * The current name of the channel in the device list, so names read from the device show up;
     * an empty string when the channel is no longer there.
     */
    public String getName()
    {
        // Scans every device and channel on each call, and rows call it on every draw.
        for (DeviceInfo device : GlobalAppManager.getInstance().getDeviceList())
        {
            if (device.getID() != mDeviceID)
            {
                continue;
            }
            for (ChannelInfo channel : device.getChannelList())
            {
                if (channel.getChannelType() == mChannelType && channel.getChannelNo() == mChannelNo)
                {
                    return channel.getName();
                }
            }
        }
        return "";
    }

    public boolean isItemSelected()
    {
        return mIsItemSelected;
    }

    public void setItemSelected(boolean isSelected)
    {
        mIsItemSelected = isSelected;
    }
}
