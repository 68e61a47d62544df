/*
 * Checks that removing a device carries through to stored favourites and selections. Two devices
 * are added, and favourites and the selection list hold items of both. The first device is removed
 * the way the list screen does it, then the database is restarted. Afterwards only the second
 * device, its selection and the favourite that held both remain, now with one item.
 */
package com.bradalor.nethdstratus.devicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradalor.nethdstratus.channelmanager.FavoriteInfo;
import com.bradalor.nethdstratus.channelmanager.SelectedItemInfo;
import com.bradalor.nethdstratus.global.GlobalAppManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceStoreTest
{
    private GlobalAppManager mApp;
    private DeviceManager mDevices;

    @Before
    public void setUp()
    {
        CoreTestSupport.reset();
        mApp = GlobalAppManager.getInstance();
        mDevices = mApp.getDeviceManager();
    }

    @Test
    public void removedDeviceTakesItsFavoriteItemsSelectionsAndEmptyFavorites()
    {
        DeviceInfo one = CoreTestSupport.ipDevice("One", 8000, "12345");
        DeviceInfo two = CoreTestSupport.ipDevice("Two", 8001, "abc12345");
        assertTrue(mDevices.addDevice(one));
        assertTrue(mDevices.addDevice(two));
        SelectedItemInfo a = new SelectedItemInfo(one.getID(), 1, 1);
        SelectedItemInfo b = new SelectedItemInfo(two.getID(), 1, 2);
        mApp.getFavoriteManager().addFavorite("Only one", Arrays.asList(a));
        mApp.getFavoriteManager().addFavorite("Both", Arrays.asList(a, b));
        mApp.getSelectedList().addAll(Arrays.asList(a, b));
        // The selections are in place before the removal, so the restart below shows what survives
        // it.
        mApp.getSelectedChannelManager().reCreateAllSelected(true);

        // as the device list screen does
        mDevices.removeDevice(one.getID());
        mApp.getSelectedChannelManager().deleteDevice(one.getID());

        // Reloading everything from the database shows the removal was persisted, not only applied
        // in memory.
        CoreTestSupport.restartDatabase();

        assertEquals(1, mApp.getDeviceList().size());
        assertEquals("Two", mApp.getDeviceList().get(0).getName());
        ArrayList<FavoriteInfo> favorites = mApp.getFavoriteList();
        // "Only one" held just the removed device's item, so it is gone entirely. "Both" keeps
        // only b.
        assertEquals(1, favorites.size());
        assertEquals("Both", favorites.get(0).getName());
        assertEquals(1, favorites.get(0).getFavoriteItemVector().size());
        assertEquals(two.getID(), favorites.get(0).getFavoriteItemVector().get(0).getDeviceID());
        assertEquals(1, mApp.getSelectedList().size());
        assertEquals(two.getID(), mApp.getSelectedList().get(0).getDeviceID());
    }
}
