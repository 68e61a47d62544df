package com.bradalor.nethdstratus.channelmanager;

/**
 * One selected channel (device ID, channel type and number); the list order is the window order.
 */
public class SelectedItemInfo
{
    /**
     * -1 marks an item with no device, as the no-argument constructor leaves it until cloneValue
     * fills it.
     */
    private long mDeviceID = -1;
    private int mChannelType;
    private int mChannelNo;

    public SelectedItemInfo()
    {
    }

    public SelectedItemInfo(long deviceID, int channelType, int channelNo)
    {
        mDeviceID = deviceID;
        mChannelType = channelType;
        mChannelNo = channelNo;
    }

    /**
     * Copies this item into target.
     */
    public void cloneValue(SelectedItemInfo target)
    {
        // Writes the target's private fields directly, which Java allows within the same class.
        target.mDeviceID = mDeviceID;
        target.mChannelType = mChannelType;
        target.mChannelNo = mChannelNo;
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
}
