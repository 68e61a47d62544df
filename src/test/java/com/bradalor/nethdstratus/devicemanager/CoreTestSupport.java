package com.bradalor.nethdstratus.devicemanager;

import com.bradalor.nethdstratus.global.GlobalAppManager;
import com.bradalor.nethdstratus.global.GlobalApplication;
import com.gc.android.market.api.MarketSession;
import com.hikvision.netsdk.SimulatedRecorder;

import org.MediaPlayer.PlayM4.Player;

/**
 * Fresh model state for each test: recorders back to their settings file, an empty database and
 * empty shared lists.
 */
public class CoreTestSupport
{
    /**
     * The previous database is closed before initDB opens a new one. The null check covers the
     * first test, when no database exists yet.
     */
    public static void reset()
    {
        SimulatedRecorder.reset();
        Player.getInstance().stopSound();
        MarketSession.reset();
        GlobalAppManager manager = GlobalAppManager.getInstance();
        manager.getDeviceList().clear();
        manager.getSelectedList().clear();
        manager.getFavoriteList().clear();
        if (manager.getDbEngine() != null)
        {
            manager.getDbEngine().closeDB();
        }
        manager.initDB(GlobalApplication.getInstance());
    }

    /** Closes and reopens the database, then loads devices, selections and favourites as at start-up. */
    public static void restartDatabase()
    {
        GlobalAppManager manager = GlobalAppManager.getInstance();
        manager.getDbEngine().closeDB();
        manager.getSelectedList().clear();
        manager.initDB(GlobalApplication.getInstance());
        manager.getDeviceManager().getDeviceList();
        manager.getSelectedChannelManager().loadSelectedList();
        manager.getFavoriteManager().loadFavoriteList();
    }

    public static DeviceInfo ipDevice(String name, int port, String password)
    {
        // Reg mode 1 with the loopback address and user admin reaches the simulated recorder on
        // the given port.
        return new DeviceInfo(name, "", 1, "127.0.0.1", port, "admin", password);
    }

    /**
     * Waits until the name thread started by login has given the channel its name on the device in
     * place of its number ("01"), or 5 s have passed.
     */
    public static void waitForName(ChannelInfo channel) throws InterruptedException
    {
        // 100 tries of 50 ms is 5 s. On timeout it returns quietly, so callers must assert the
        // name themselves if it matters.
        for (int i = 0; i < 100 && channel.getName().matches("[0-9]+"); i++)
        {
            Thread.sleep(50);
        }
    }
}
