/*
 * Keeps the app's data in one SQLite database of five tables. Each method uses mDB, so openDB must
 * run before any other call. Every public method is synchronized, so calls on one instance run one
 * at a time. Child rows refer to parents only by stored IDs, so deletes remove child rows
 * explicitly, and devices and favourites learn their new row IDs on insert. Lists are read back
 * ordered by id or by rowid, that is, in insertion order.
 */
package com.bradalor.nethdstratus.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.bradalor.nethdstratus.channelmanager.FavoriteInfo;
import com.bradalor.nethdstratus.channelmanager.SelectedItemInfo;
import com.bradalor.nethdstratus.devicemanager.ChannelInfo;
import com.bradalor.nethdstratus.devicemanager.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's SQLite store: devices with their channels, favourites with their items, and the
 * selected channels in window order.
 */
public class DBEngine
{
    private static final String TAG = "DBEngine";
    private static final String DB_NAME = "nethdstratus.db";
    private static final int DB_VERSION = 1;

    private final Context mContext;
    private SQLiteOpenHelper mHelper;
    private SQLiteDatabase mDB;

    public DBEngine(Context context)
    {
        // Only the application context is kept, so the engine does not hold an Activity.
        mContext = context.getApplicationContext();
    }

    public synchronized void openDB()
    {
        // The schema is created in onCreate, which runs only when the database file does not yet
        // exist.
        mHelper = new SQLiteOpenHelper(mContext, DB_NAME, null, DB_VERSION)
        {
            @Override
            public void onCreate(SQLiteDatabase db)
            {
                // The devices table's id is the row key. Its device_id column is a separate text
                // value from DeviceInfo.getDeviceID. The device_id columns in the other tables
                // hold devices.id.
                db.execSQL("CREATE TABLE devices (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, serial_no TEXT,"
                        + " reg_mode INTEGER, device_id TEXT, ip_domain_address TEXT, port INTEGER, ddns_address TEXT,"
                        + " ddns_marker TEXT, ddns_port INTEGER, user_name TEXT, password TEXT, channel_count INTEGER,"
                        + " start_channel_no INTEGER, ip_channel_count INTEGER, start_ip_channel_no INTEGER,"
                        + " zero_channel_count INTEGER)");
                db.execSQL("CREATE TABLE channels (device_id INTEGER, name TEXT, channel_type INTEGER,"
                        + " channel_no INTEGER, enable INTEGER)");
                db.execSQL("CREATE TABLE favorites (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
                db.execSQL("CREATE TABLE favorite_items (favorite_id INTEGER, device_id INTEGER,"
                        + " channel_type INTEGER, channel_no INTEGER)");
                // The selected table has no key. Its window order is the rowid order in which
                // reCreateSelected inserts the rows.
                db.execSQL("CREATE TABLE selected (device_id INTEGER, channel_type INTEGER, channel_no INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
            {
            }
        };
        mDB = mHelper.getWritableDatabase();
    }

    public synchronized void closeDB()
    {
        // Calling this twice does nothing the second time. After it, openDB is needed before any
        // other call.
        if (mHelper != null)
        {
            mHelper.close();
            mHelper = null;
            mDB = null;
        }
    }

    /**
     * Stores the device and its channels; the device gets the new row ID. Returns -1 on failure.
     */
    public synchronized long addDevice(DeviceInfo device)
    {
        // The device row and its channel rows commit together. The early return below skips
        // setTransactionSuccessful, so endTransaction rolls back.
        mDB.beginTransaction();
        try
        {
            long id = mDB.insert("devices", null, deviceValues(device));
            if (-1 == id)
            {
                return -1;
            }
            // The ID is set before insertChannels, because each channel row stores device.getID().
            // On failure the device keeps its old ID.
            device.setID(id);
            // A failed channel insert is only logged inside insertChannels, and the device still
            // commits.
            insertChannels(device);
            mDB.setTransactionSuccessful();
            return id;
        }
        finally
        {
            mDB.endTransaction();
        }
    }

    public synchronized boolean updateDevice(DeviceInfo device)
    {
        // Only the device row is rewritten. Channels change through reCreateDeviceChannels. The
        // method returns true when a row with that id was updated.
        return mDB.update("devices", deviceValues(device), "id=?", args(device.getID())) > 0;
    }

    public synchronized void removeDevice(long deviceID)
    {
        // Deletes the device row and then its channels. Favourite items and selected rows for the
        // device are removed by the two methods below.
        mDB.delete("devices", "id=?", args(deviceID));
        mDB.delete("channels", "device_id=?", args(deviceID));
    }

    public synchronized void reCreateDeviceChannels(DeviceInfo device)
    {
        mDB.beginTransaction();
        try
        {
            // All of the device's channels are deleted and reinserted in list order. If an
            // exception is thrown, the old channels are kept.
            mDB.delete("channels", "device_id=?", args(device.getID()));
            insertChannels(device);
            mDB.setTransactionSuccessful();
        }
        finally
        {
            mDB.endTransaction();
        }
    }

    /**
     * Replaces the contents of list with the stored devices, each with its channels.
     */
    public synchronized void getDeviceList(ArrayList<DeviceInfo> list)
    {
        // The caller's list is cleared before the query, so an exception leaves it partly filled.
        list.clear();
        Cursor c = mDB.query("devices", null, null, null, null, null, "id");
        try
        {
            while (c.moveToNext())
            {
                DeviceInfo device = new DeviceInfo();
                device.setID(c.getLong(c.getColumnIndexOrThrow("id")));
                device.setName(c.getString(c.getColumnIndexOrThrow("name")));
                device.setSerialNo(c.getString(c.getColumnIndexOrThrow("serial_no")));
                device.setRegMode(c.getInt(c.getColumnIndexOrThrow("reg_mode")));
                device.setDeviceID(c.getString(c.getColumnIndexOrThrow("device_id")));
                device.setAddress(c.getString(c.getColumnIndexOrThrow("ip_domain_address")));
                device.setPort(c.getInt(c.getColumnIndexOrThrow("port")));
                device.setDDNSAddress(c.getString(c.getColumnIndexOrThrow("ddns_address")));
                device.setDDNSMarker(c.getString(c.getColumnIndexOrThrow("ddns_marker")));
                device.setDDNSPort(c.getInt(c.getColumnIndexOrThrow("ddns_port")));
                device.setUserName(c.getString(c.getColumnIndexOrThrow("user_name")));
                device.setPassword(c.getString(c.getColumnIndexOrThrow("password")));
                device.setChannelCount(c.getInt(c.getColumnIndexOrThrow("channel_count")));
                device.setStartChannelNo(c.getInt(c.getColumnIndexOrThrow("start_channel_no")));
                device.setIPChannelCount(c.getInt(c.getColumnIndexOrThrow("ip_channel_count")));
                device.setStartIPChannelNo(c.getInt(c.getColumnIndexOrThrow("start_ip_channel_no")));
                device.setZeroChannelCount(c.getInt(c.getColumnIndexOrThrow("zero_channel_count")));
                // Runs one channel query per device.
                device.setChannelList(loadChannels(device));
                list.add(device);
            }
        }
        finally
        {
            c.close();
        }
    }

    public synchronized void removeFavoriteItemsByDeviceID(long deviceID)
    {
        // deviceID is devices.id, as stored in favorite_items.device_id.
        mDB.delete("favorite_items", "device_id=?", args(deviceID));
    }

    public synchronized void removeSelectItemsByDeviceID(long deviceID)
    {
        mDB.delete("selected", "device_id=?", args(deviceID));
    }

    public synchronized void removeFavorite(long favoriteID)
    {
        mDB.delete("favorites", "id=?", args(favoriteID));
        // Removing a favourite also removes its item rows.
        mDB.delete("favorite_items", "favorite_id=?", args(favoriteID));
    }

    /**
     * Stores the favourite and its items; the favourite gets the new row ID. Returns -1 on failure.
     */
    public synchronized long addFavorite(FavoriteInfo favorite)
    {
        mDB.beginTransaction();
        try
        {
            ContentValues values = new ContentValues();
            values.put("name", favorite.getName());
            long id = mDB.insert("favorites", null, values);
            if (-1 == id)
            {
                return -1;
            }
            favorite.setID(id);
            // Each item row stores the new favourite's id. Item insert results are not checked.
            for (SelectedItemInfo item : favorite.getFavoriteItemVector())
            {
                ContentValues itemValues = itemValues(item);
                itemValues.put("favorite_id", id);
                mDB.insert("favorite_items", null, itemValues);
            }
            mDB.setTransactionSuccessful();
            return id;
        }
        finally
        {
            mDB.endTransaction();
        }
    }

    /**
     * Replaces the contents of list with the stored favourites, each with its items.
     */
    public synchronized void getFavoriteList(ArrayList<FavoriteInfo> list)
    {
        list.clear();
        Cursor c = mDB.query("favorites", null, null, null, null, null, "id");
        try
        {
            while (c.moveToNext())
            {
                FavoriteInfo favorite = new FavoriteInfo(c.getString(c.getColumnIndexOrThrow("name")));
                favorite.setID(c.getLong(c.getColumnIndexOrThrow("id")));
                // Runs one item query per favourite, appending to that favourite's item vector.
                // readItems closes the cursor.
                readItems(mDB.query("favorite_items", null, "favorite_id=?", args(favorite.getID()), null, null,
                        "rowid"), favorite.getFavoriteItemVector());
                list.add(favorite);
            }
        }
        finally
        {
            c.close();
        }
    }

    /**
     * Replaces the contents of list with the stored selections, in window order.
     */
    public synchronized void getSelectedList(List<SelectedItemInfo> list)
    {
        list.clear();
        // Ordering by rowid returns the rows in the order reCreateSelected inserted them.
        readItems(mDB.query("selected", null, null, null, null, null, "rowid"), list);
    }

    public synchronized void reCreateSelected(List<SelectedItemInfo> list)
    {
        mDB.beginTransaction();
        try
        {
            // The table is replaced wholesale, so an empty list leaves no selections. The
            // transaction keeps the old rows if an exception is thrown.
            mDB.delete("selected", null, null);
            for (SelectedItemInfo item : list)
            {
                mDB.insert("selected", null, itemValues(item));
            }
            mDB.setTransactionSuccessful();
        }
        finally
        {
            mDB.endTransaction();
        }
    }

    private void insertChannels(DeviceInfo device)
    {
        for (ChannelInfo channel : device.getChannelList())
        {
            ContentValues values = new ContentValues();
            values.put("device_id", device.getID());
            values.put("name", channel.getName());
            values.put("channel_type", channel.getChannelType());
            values.put("channel_no", channel.getChannelNo());
            values.put("enable", channel.isEnable() ? 1 : 0);
            // A failure is logged and skipped, not returned to the caller.
            if (-1 == mDB.insert("channels", null, values))
            {
                Log.e(TAG, "insert channel failed: " + channel.getName());
            }
        }
    }

    private ArrayList<ChannelInfo> loadChannels(DeviceInfo device)
    {
        ArrayList<ChannelInfo> channels = new ArrayList<ChannelInfo>();
        // Ordering by rowid returns channels in the order insertChannels stored them.
        Cursor c = mDB.query("channels", null, "device_id=?", args(device.getID()), null, null, "rowid");
        try
        {
            while (c.moveToNext())
            {
                ChannelInfo channel = new ChannelInfo(device.getID(), c.getString(c.getColumnIndexOrThrow("name")),
                        c.getInt(c.getColumnIndexOrThrow("channel_type")), c.getInt(c.getColumnIndexOrThrow("channel_no")),
                        c.getInt(c.getColumnIndexOrThrow("enable")) != 0);
                // Each channel is linked back to the DeviceInfo it was loaded for.
                channel.setDevice(device);
                channels.add(channel);
            }
        }
        finally
        {
            c.close();
        }
        return channels;
    }

    /**
     * Takes over the cursor and closes it even if reading throws.
     */
    private static void readItems(Cursor c, List<SelectedItemInfo> items)
    {
        try
        {
            while (c.moveToNext())
            {
                items.add(new SelectedItemInfo(c.getLong(c.getColumnIndexOrThrow("device_id")),
                        c.getInt(c.getColumnIndexOrThrow("channel_type")), c.getInt(c.getColumnIndexOrThrow("channel_no"))));
            }
        }
        finally
        {
            c.close();
        }
    }

    /**
     * Used for both favourite items (with favorite_id added by the caller) and selected rows.
     */
    private static ContentValues itemValues(SelectedItemInfo item)
    {
        ContentValues values = new ContentValues();
        values.put("device_id", item.getDeviceID());
        values.put("channel_type", item.getChannelType());
        values.put("channel_no", item.getChannelNo());
        return values;
    }

    /**
     * The id column is left out, so insert assigns a new one and update keeps the existing one.
     */
    private static ContentValues deviceValues(DeviceInfo device)
    {
        ContentValues values = new ContentValues();
        values.put("name", device.getName());
        values.put("serial_no", device.getSerialNo());
        values.put("reg_mode", device.getRegMode());
        values.put("device_id", device.getDeviceID());
        values.put("ip_domain_address", device.getAddress());
        values.put("port", device.getPort());
        values.put("ddns_address", device.getDDNSAddress());
        values.put("ddns_marker", device.getDDNSMarker());
        values.put("ddns_port", device.getDDNSPort());
        values.put("user_name", device.getUserName());
        values.put("password", device.getPassword());
        values.put("channel_count", device.getChannelCount());
        values.put("start_channel_no", device.getStartChan());
        values.put("ip_channel_count", device.getIPChannelCount());
        values.put("start_ip_channel_no", device.getStartIPChan());
        values.put("zero_channel_count", device.getZeroChannelCount());
        return values;
    }

    private static String[] args(long value)
    {
        // IDs are passed as string arguments for the "?" placeholders in each where clause.
        return new String[] { String.valueOf(value) };
    }
}
