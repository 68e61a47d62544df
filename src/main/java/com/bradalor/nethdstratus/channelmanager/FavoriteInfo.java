package com.bradalor.nethdstratus.channelmanager;

import java.util.Vector;

/**
 * A named favourite: a list of channels, each as device ID, channel type and number.
 */
public class FavoriteInfo
{
    /**
     * -1 until setID is called.
     */
    private long mID = -1;
    private String mName;
    private Vector<SelectedItemInfo> mItemVector = new Vector<SelectedItemInfo>();

    public FavoriteInfo(String name)
    {
        mName = name;
    }

    public long getID()
    {
        return mID;
    }

    public void setID(long id)
    {
        mID = id;
    }

    public String getName()
    {
        return mName;
    }

    public Vector<SelectedItemInfo> getFavoriteItemVector()
    {
        return mItemVector;
    }

    /**
     * Drops, in memory only, the items of the given device.
     */
    public void updateFavoriteByDeleteDevice(long deviceID)
    {
        // Collected first and removed afterwards, since removing from the Vector inside its
        // for-each loop would throw ConcurrentModificationException.
        Vector<SelectedItemInfo> removed = new Vector<SelectedItemInfo>();
        for (SelectedItemInfo item : mItemVector)
        {
            if (item.getDeviceID() == deviceID)
            {
                removed.add(item);
            }
        }
        mItemVector.removeAll(removed);
    }
}
