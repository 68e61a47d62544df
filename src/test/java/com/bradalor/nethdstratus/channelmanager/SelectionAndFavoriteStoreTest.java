/*
 * Stores channel selections and favorites through GlobalAppManager, restarts the database and
 * checks what reloads. Selections keep their order minus those of unknown devices, and favorites
 * keep their names, order and items. items turns a list into text that can be compared.
 */
package com.bradalor.nethdstratus.channelmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bradalor.nethdstratus.devicemanager.CoreTestSupport;
import com.bradalor.nethdstratus.devicemanager.DeviceInfo;
import com.bradalor.nethdstratus.global.GlobalAppManager;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectionAndFavoriteStoreTest
{
    private GlobalAppManager mApp;

    @Before
    public void setUp()
    {
        // Runs before getInstance, so the manager taken is the one left after the reset.
        CoreTestSupport.reset();
        mApp = GlobalAppManager.getInstance();
    }

    /**
     * Renders each item as deviceID/channelType/channelNo plus a space, e.g. 7/0/35 for device 7,
     * type 0, channel 35.
     */
    private static String items(Iterable<SelectedItemInfo> list)
    {
        StringBuilder sb = new StringBuilder();
        for (SelectedItemInfo item : list)
        {
            sb.append(item.getDeviceID()).append('/').append(item.getChannelType()).append('/')
                    .append(item.getChannelNo()).append(' ');
        }
        return sb.toString();
    }

    @Test
    public void selectionsAndFavoritesComeBackAfterDatabaseRestart()
    {
        DeviceInfo device = CoreTestSupport.ipDevice("Home", 8000, "12345");
        assertTrue(mApp.getDeviceManager().addDevice(device));
        // The id is read only after addDevice has stored the device.
        long id = device.getID();
        mApp.getSelectedList().addAll(Arrays.asList(new SelectedItemInfo(id, 0, 35), new SelectedItemInfo(id, 1, 2),
                new SelectedItemInfo(id, 3, 1), new SelectedItemInfo(999, 1, 1)));
        mApp.getSelectedChannelManager().reCreateAllSelected(true);

        FavoriteManager favorites = mApp.getFavoriteManager();
        favorites.addFavorite("Yard", Arrays.asList(new SelectedItemInfo(id, 1, 2)));
        favorites.addFavorite("Gates", Arrays.asList(new SelectedItemInfo(id, 0, 33), new SelectedItemInfo(id, 0, 35)));

        // Assertions after the restart check what reloads from storage.
        CoreTestSupport.restartDatabase();

        // the selection of a device that is not stored was dropped; the window order is kept
        assertEquals(id + "/0/35 " + id + "/1/2 " + id + "/3/1 ", items(mApp.getSelectedList()));
        // Favorites come back in the order they were added, each with its items in the given
        // order.
        assertEquals(2, mApp.getFavoriteList().size());
        assertEquals("Yard", mApp.getFavoriteList().get(0).getName());
        assertEquals(id + "/1/2 ", items(mApp.getFavoriteList().get(0).getFavoriteItemVector()));
        assertEquals("Gates", mApp.getFavoriteList().get(1).getName());
        assertEquals(id + "/0/33 " + id + "/0/35 ", items(mApp.getFavoriteList().get(1).getFavoriteItemVector()));
        assertTrue(favorites.isFavoriteNameExist("Gates"));
        assertFalse(favorites.isFavoriteNameExist("Gone"));
    }
}
