package com.bradalor.nethdstratus.channelmanager;

import com.bradalor.nethdstratus.devicemanager.DeviceInfo;
import com.bradalor.nethdstratus.global.GlobalAppManager;

import java.util.ArrayList;

/**
 * Keeps GlobalAppManager's selected list (window order) and its database table in step.
 */
public class SelectedChannelManager
{
    /**
     * Fills the shared selected list, in place, from the database.
     */
    public void loadSelectedList()
    {
        // Filled in place, so holders of the shared list see the loaded items.
        GlobalAppManager.getInstance().getDbEngine().getSelectedList(GlobalAppManager.getInstance().getSelectedList());
    }

    /**
     * Drops the in-memory selections of a device; its rows are removed by DeviceManager.removeDevice.
     */
    public void deleteDevice(long deviceID)
    {
        // Collected first and removed afterwards, as removing inside the for-each loop would throw
        // ConcurrentModificationException.
        ArrayList<SelectedItemInfo> removed = new ArrayList<SelectedItemInfo>();
        for (SelectedItemInfo item : GlobalAppManager.getInstance().getSelectedList())
        {
            if (item.getDeviceID() == deviceID)
            {
                removed.add(item);
            }
        }
        GlobalAppManager.getInstance().getSelectedList().removeAll(removed);
    }

    /**
     * Rewrites the selected table from the in-memory list. With dropMissing, selections whose
     * device is no longer in the device list are dropped first.
     */
    public void reCreateAllSelected(boolean dropMissing)
    {
        ArrayList<SelectedItemInfo> list = GlobalAppManager.getInstance().getSelectedList();
        if (dropMissing)
        {
            ArrayList<SelectedItemInfo> removed = new ArrayList<SelectedItemInfo>();
            for (SelectedItemInfo item : list)
            {
                if (!isDeviceExist(item.getDeviceID()))
                {
                    removed.add(item);
                }
            }
            list.removeAll(removed);
        }
        // Runs without dropMissing too, writing the list as it stands.
        GlobalAppManager.getInstance().getDbEngine().reCreateSelected(list);
    }

    private boolean isDeviceExist(long deviceID)
    {
        for (DeviceInfo device : GlobalAppManager.getInstance().getDeviceList())
        {
            if (device.getID() == deviceID)
            {
                return true;
            }
        }
        return false;
    }
}
