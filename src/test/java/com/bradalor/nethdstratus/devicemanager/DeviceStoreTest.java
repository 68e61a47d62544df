package com.bradalor.nethdstratus.devicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

    private static String channels(DeviceInfo device)
    {
        StringBuilder sb = new StringBuilder();
        for (ChannelInfo c : device.getChannelList())
        {
            sb.append(c.getChannelType()).append('/').append(c.getChannelNo()).append('/').append(c.getName()).append(' ');
        }
        return sb.toString();
    }

    @Test
    public void addedDeviceWithChannelsSurvivesDatabaseRestart() throws Exception
    {
        DeviceInfo device = CoreTestSupport.ipDevice("Home", 8000, "12345");
        assertEquals(DeviceInfo.DEVICE_STATUS_ENUM.SUCC, device.login());
        for (ChannelInfo c : device.getChannelList())
        {
            if (3 != c.getChannelType())
            {
                CoreTestSupport.waitForName(c);
            }
        }
        assertTrue(mDevices.addDevice(device));
        assertTrue(device.getID() > 0);
        for (ChannelInfo c : device.getChannelList())
        {
            assertEquals(device.getID(), c.getDeviceID());
        }
        String before = channels(device);

        CoreTestSupport.restartDatabase();

        assertEquals(1, mApp.getDeviceList().size());
        DeviceInfo loaded = mApp.getDeviceList().get(0);
        assertEquals(device.getID(), loaded.getID());
        assertEquals("Home", loaded.getName());
        assertEquals("127.0.0.1", loaded.getAddress());
        assertEquals(8000, loaded.getPort());
        assertEquals(3, loaded.getChannelCount());
        assertEquals(2, loaded.getIPChannelCount());
        assertEquals(before, channels(loaded));
        assertEquals("1/1/Front Door 1/2/Yard 1/3/Garage 0/33/Gate 0/35/Parking 3/1/Zero channel ", before);
        assertTrue(loaded == loaded.getChannelList().get(0).getDevice());
    }

    @Test
    public void modifiedDeviceKeepsTheChange()
    {
        DeviceInfo device = CoreTestSupport.ipDevice("Home", 8000, "12345");
        assertTrue(mDevices.addDevice(device));
        device.setName("Shop");
        device.setPassword("secret");
        assertTrue(mDevices.modifyDevice(device));

        CoreTestSupport.restartDatabase();

        DeviceInfo loaded = mApp.getDeviceList().get(0);
        assertEquals("Shop", loaded.getName());
        assertEquals("secret", loaded.getPassword());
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
        mApp.getSelectedChannelManager().reCreateAllSelected(true);

        // as the device list screen does
        mDevices.removeDevice(one.getID());
        mApp.getSelectedChannelManager().deleteDevice(one.getID());

        CoreTestSupport.restartDatabase();

        assertEquals(1, mApp.getDeviceList().size());
        assertEquals("Two", mApp.getDeviceList().get(0).getName());
        ArrayList<FavoriteInfo> favorites = mApp.getFavoriteList();
        assertEquals(1, favorites.size());
        assertEquals("Both", favorites.get(0).getName());
        assertEquals(1, favorites.get(0).getFavoriteItemVector().size());
        assertEquals(two.getID(), favorites.get(0).getFavoriteItemVector().get(0).getDeviceID());
        assertEquals(1, mApp.getSelectedList().size());
        assertEquals(two.getID(), mApp.getSelectedList().get(0).getDeviceID());
    }

    @Test
    public void sameAddressAndPortAndTheHundredAndFirstDeviceAreRefused()
    {
        assertTrue(mDevices.addDevice(CoreTestSupport.ipDevice("First", 8000, "12345")));
        assertFalse(mDevices.addDevice(CoreTestSupport.ipDevice("Again", 8000, "other")));
        for (int i = 1; i < 100; i++)
        {
            assertTrue(mDevices.addDevice(CoreTestSupport.ipDevice("D" + i, 9000 + i, "12345")));
        }
        assertFalse(mDevices.addDevice(CoreTestSupport.ipDevice("D100", 9100, "12345")));

        CoreTestSupport.restartDatabase();
        assertEquals(100, mApp.getDeviceList().size());
    }
}
