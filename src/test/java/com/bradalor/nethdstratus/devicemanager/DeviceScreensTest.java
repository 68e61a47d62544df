/*
 * Drives the device manager screens from app launch through AppRun step strings such as "click
 * id", "type id text", "item list n", "wait ms" and "dialog positive". Results are checked on
 * screens, in toasts and in the shared GlobalAppManager model. setUp resets the model and
 * database, launches the app and walks from the guide through the menu to the device list. Helpers
 * read view text and visibility, the current activity name and error texts. They also add a device
 * by IP through the form and reload a device from the database. The tests cover adding by IP and
 * by cloud ID, form checks, QR scanning, wrong passwords, editing, deleting, starting live view
 * and the default-password dialog.
 */
package com.bradalor.nethdstratus.devicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import com.bradalor.nethdstratus.AppRun;
import com.bradalor.nethdstratus.R;
import com.bradalor.nethdstratus.channelmanager.SelectedItemInfo;
import com.bradalor.nethdstratus.global.GlobalAppManager;
import com.bradalor.nethdstratus.global.GlobalApplication;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.hikvision.netsdk.HCNetSDK;
import com.hikvision.netsdk.NET_DVR_DEVICEINFO_V30;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The device manager, driven from the app's start through menu -> device manager. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreensTest
{
    /**
     * Gives each test its own folder for the QR pictures; JUnit deletes it afterwards.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private AppRun mApp;
    private GlobalAppManager mModel;

    @Before
    public void setUp() throws Exception
    {
        CoreTestSupport.reset();
        mModel = GlobalAppManager.getInstance();
        mApp = AppRun.launch(null);
        // Skips the guide, opens the menu and enters the device list, the screen every test starts
        // from.
        steps("click guide_goto1", "click base_left_button", "click menu_devicemanager");
    }

    private void steps(String... lines) throws Exception
    {
        for (String line : lines)
        {
            mApp.step(line);
        }
    }

    private String text(String id)
    {
        return ((TextView)mApp.view(id)).getText().toString();
    }

    private boolean shown(String id)
    {
        // An IllegalArgumentException from the view lookup is counted as not shown, so ids absent
        // from the current screen read false.
        try
        {
            return mApp.view(id).isShown();
        }
        catch (IllegalArgumentException e)
        {
            return false;
        }
    }

    private String screen()
    {
        // Returns the simple class name of the current activity, e.g. "DeviceViewActivity".
        return mApp.current().getClass().getSimpleName();
    }

    private static String error(int code)
    {
        return GlobalApplication.getInstance().getInfoManager().getErrorStringByID(code);
    }

    /** From the list: add form, IP/domain mode, fill in and save. */
    private void addByIp(String name, String port, String password) throws Exception
    {
        // The right button opens the add form, and picker item 0 selects IP/Domain mode. The final
        // right button saves, and the 500 ms wait comes before the caller checks the result
        // screen.
        steps("click base_right_button", "click deviceedit_deviceregtype_layout", "item deviceregister_listview 0",
            "type deviceedit_devicename_editview " + name, "type deviceedit_ipdomain_address_editview 127.0.0.1",
            "type deviceedit_ipdomain_port_editview " + port, "type deviceedit_password_editview " + password,
            "click base_right_button", "wait 500");
    }

    private DeviceInfo stored(int index)
    {
        // The restart reloads the device list from the database, so the returned device reflects
        // what was stored, not the in-memory copy.
        CoreTestSupport.restartDatabase();
        return mModel.getDeviceList().get(index);
    }

    @Test
    public void addByIpLogsInAndStaysListedAfterRestart() throws Exception
    {
        // The channel count check shows this recorder on port 8001 reports two channels.
        addByIp("Two", "8001", "abc12345");
        assertEquals("DeviceViewActivity", screen());
        assertEquals("2", text("deviceedit_channel_count_editview"));
        assertFalse(shown("deviceedit_channel_error_editview"));
        steps("click base_left_button");
        assertEquals("Two", text("devicemanager_device_name"));

        // Clearing the in-memory list and restarting the app means the listed device and its info
        // line must come from the database.
        mModel.getDeviceList().clear();
        steps("start", "click base_left_button", "click menu_devicemanager");
        assertEquals("Two", text("devicemanager_device_name"));
        assertEquals("IP/Domain: 127.0.0.1:8001,  Channels:2", text("devicemanager_device_info"));
    }

    @Test
    public void refusedFormsShowTheirMessageAndStoreNothing() throws Exception
    {
        mModel.getDeviceManager().addDevice(CoreTestSupport.ipDevice("Home", 8000, "12345"));
        // Each row holds a field, the value typed over the valid form and the expected error code.
        // For example, port 65536 and an 11-digit port both give 8039, the port range text.
        String[][] cases = {
            {"deviceedit_devicename_editview", "", "8030"},
            {"deviceedit_ipdomain_address_editview", "", "8032"},
            {"deviceedit_ipdomain_port_editview", "", "8036"},
            {"deviceedit_ipdomain_port_editview", "65536", "8039"},
            {"deviceedit_ipdomain_port_editview", "99999999999", "8039"},
            {"deviceedit_username_editview", "", "8037"},
            {"deviceedit_password_editview", "", "8038"},
            {"deviceedit_devicename_editview", "Home", "8031"},
            {"deviceedit_ipdomain_port_editview", "8000", "8040"}};
        steps("click base_right_button", "click deviceedit_deviceregtype_layout", "item deviceregister_listview 0");
        for (String[] c : cases)
        {
            // The form is refilled with valid values before each row, so only that row's field is
            // wrong when saving.
            steps("type deviceedit_devicename_editview New", "type deviceedit_ipdomain_address_editview 127.0.0.1",
                "type deviceedit_ipdomain_port_editview 8001", "type deviceedit_username_editview admin",
                "type deviceedit_password_editview abc12345", "type " + c[0] + " " + c[1], "click base_right_button");
            // The field and value form the assertion message, so a failure names its case.
            assertEquals(c[0] + "=" + c[1], error(Integer.parseInt(c[2])), ShadowToast.getTextOfLatestToast());
            // A refused save keeps the user on the edit form.
            assertEquals("DeviceEditActivity", screen());
        }
        assertEquals(1, mModel.getDeviceList().size());
        // Reloading from the database confirms that none of the refused forms was stored.
        assertEquals("Home", stored(0).getName());
        assertEquals(1, mModel.getDeviceList().size());

        steps("back");
        // "Home" plus 99 blank entries makes 100 devices. Pressing add from the list is then
        // refused with 8041 and stays on the list screen.
        for (int i = 1; i < 100; i++)
        {
            mModel.getDeviceList().add(new DeviceInfo());
        }
        steps("click base_right_button");
        assertEquals(error(8041), ShadowToast.getTextOfLatestToast());
        assertEquals("DeviceListActivity", screen());
    }

    @Test
    public void modePickerSwitchesTheFormAndTypedCloudIdLogsIn() throws Exception
    {
        steps("click base_right_button");
        // The add form opens in device ID mode, showing only the ID row.
        assertTrue(shown("deviceedit_device_id_row"));
        assertFalse(shown("deviceedit_ipdomain_address_row"));
        // Picker item 0 is IP/Domain and item 1 is Device ID. Each mode shows only its own address
        // row.
        steps("click deviceedit_deviceregtype_layout", "item deviceregister_listview 0");
        assertEquals("IP/Domain", text("deviceedit_deviceregtype_textview"));
        assertTrue(shown("deviceedit_ipdomain_address_row"));
        assertFalse(shown("deviceedit_device_id_row"));
        steps("click deviceedit_deviceregtype_layout", "item deviceregister_listview 1");
        assertEquals("Device ID", text("deviceedit_deviceregtype_textview"));
        assertTrue(shown("deviceedit_device_id_row"));
        assertFalse(shown("deviceedit_ipdomain_address_row"));

        // Only the name and ID are typed; the other fields keep their form defaults.
        steps("type deviceedit_devicename_editview Cloud", "type deviceedit_device_id_editview NVR0000000001",
            "click base_right_button", "wait 500");
        assertEquals("6", text("deviceedit_channel_count_editview"));
        DeviceInfo device = stored(0);
        // Device ID mode is stored as registration mode 3.
        assertEquals(3, device.getRegMode());
        assertEquals("NVR0000000001", device.getDeviceID());
    }

    @Test
    public void liveViewOfARelayedCloudIdSaysItGoesThroughTheRelay() throws Exception
    {
        // Adds NVR0000000002 on port 8001 and goes back to the menu. It then opens live view,
        // picks child 0 of group 0 in the channel list and starts play. The 2 s wait comes before
        // the toast is read.
        steps("click base_right_button", "type deviceedit_devicename_editview Relay",
            "type deviceedit_device_id_editview NVR0000000002", "type deviceedit_ipdomain_port_editview 8001",
            "type deviceedit_password_editview abc12345", "click base_right_button", "wait 500",
            "click base_left_button", "click base_left_button", "click menu_live", "click base_right_button",
            "child channel_expandablelistview 0 0", "click base_underbar_center_button", "wait 2000");
        assertEquals(mApp.current().getString(R.string.conn_relay_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scannedCloudIdFillsTheFormAndLogsIn() throws Exception
    {
        File picture = mFolder.newFile("id.png");
        // Writes a 200×200 QR code of the ID. blank.png is written before the loop, while the new
        // RGB image is still all black and holds no code.
        BitMatrix code = new QRCodeWriter().encode("NVR0000000001", BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        File blank = mFolder.newFile("blank.png");
        ImageIO.write(image, "png", blank);
        for (int y = 0; y < 200; y++)
        {
            for (int x = 0; x < 200; x++)
            {
                // Dark modules become black (0) and all other pixels white.
                image.setRGB(x, y, code.get(x, y) ? 0 : 0xffffff);
            }
        }
        ImageIO.write(image, "png", picture);

        steps("click base_right_button", "click deviceedit_device_id_two_dimensional_code_imageview");
        assertEquals("CaptureActivity", screen());
        // Backing out of the scanner leaves the ID field empty.
        steps("back");
        assertEquals("", text("deviceedit_device_id_editview"));

        // A picture without a code keeps the scanner open. The QR picture then returns to the form
        // with the ID filled in.
        steps("click deviceedit_device_id_two_dimensional_code_imageview", "camera " + blank);
        assertEquals("CaptureActivity", screen());
        steps("camera " + picture);
        assertEquals("DeviceEditActivity", screen());
        assertEquals("NVR0000000001", text("deviceedit_device_id_editview"));
        steps("click base_right_button", "wait 500");
        assertEquals("6", text("deviceedit_channel_count_editview"));
        assertEquals("NVR0000000001", stored(0).getDeviceID());
    }

    @Test
    public void wrongPasswordShowsTheRecorderErrorAndTheFixLogsIn() throws Exception
    {
        addByIp("Home", "8000", "wrong");
        steps("wait 1000");
        // The recorder's password error is shown in brackets in the channel error field.
        assertEquals("[" + error(HCNetSDK.NET_DVR_PASSWORD_ERROR) + "]", text("deviceedit_channel_error_editview"));

        // Opens device 0 from the list, edits it and saves a new password. This updates the same
        // device rather than adding a second one, as the size check shows.
        steps("click base_left_button", "item devicemanager_device_list 0", "click base_right_button",
            "type deviceedit_password_editview 12345", "click base_right_button", "wait 500");
        assertEquals("6", text("deviceedit_channel_count_editview"));
        assertFalse(shown("deviceedit_channel_error_editview"));
        assertEquals(1, mModel.getDeviceList().size());
        assertTrue(mModel.getDeviceList().get(0).getUserID() != -1);
        assertEquals("12345", stored(0).getPassword());
    }

    @Test
    public void savedFormKeepsNoPasswordAndIsRestoredWithTheStoredDevicesPassword() throws Exception
    {
        addByIp("Two", "8001", "abc12345");
        steps("click base_left_button");
        DeviceBaseActivity list = (DeviceBaseActivity)mApp.current();
        SharedPreferences prefs = list.getSharedPreferences(DeviceBaseActivity.PREFERENCE_FILE_DEVICEMANAGER, 0);
        // The form state kept in shared preferences must not contain the password; the message
        // prints all stored entries.
        assertFalse(prefs.getAll().toString(), prefs.getAll().toString().contains("abc12345"));
        // With the edit device cleared, getSavedData rebuilds it from preferences, taking the
        // password from the stored device.
        list.setEditDevice(null);
        list.getSavedData();
        assertEquals("Two", list.getEditDevice().getName());
        assertEquals("abc12345", list.getEditDevice().getPassword());
    }

    @Test
    public void savingADeviceThatLeftTheListFailsOnTheViewScreen() throws Exception
    {
        mModel.getDeviceManager().addDevice(CoreTestSupport.ipDevice("Home", 8000, "12345"));
        steps("back", "click base_left_button", "click menu_devicemanager", "item devicemanager_device_list 0",
            "click base_right_button");
        // The device leaves the list while its edit form is open. The save then lands on the view
        // screen with the error field shown and the back button still enabled.
        mModel.getDeviceList().clear();
        steps("click base_right_button", "wait 500");
        assertEquals("DeviceViewActivity", screen());
        assertTrue(shown("deviceedit_channel_error_editview"));
        assertTrue(mApp.view("base_left_button").isEnabled());
    }

    @Test
    public void editedDeviceKeepsOrDropsItsSelectionsAsItsAddressStaysOrChanges() throws Exception
    {
        addByIp("Two", "8001", "abc12345");
        // One selection belongs to this device and one to device 77, and the playback item points
        // at this device.
        long id = mModel.getDeviceList().get(0).getID();
        SelectedItemInfo playback = new SelectedItemInfo(id, 1, 1);
        mModel.getSelectedList().addAll(Arrays.asList(new SelectedItemInfo(id, 1, 1), new SelectedItemInfo(77, 1, 1)));
        mModel.setPlayBackSelectedItem(playback);

        // A rename alone keeps the device ID, both selections and the playback item.
        steps("click base_right_button", "type deviceedit_devicename_editview Renamed", "click base_right_button",
            "wait 500");
        assertEquals(id, mModel.getDeviceList().get(0).getID());
        assertEquals(2, mModel.getSelectedList().size());
        assertEquals(playback, mModel.getPlayBackSelectedItem());

        // Changing the port gives the device a new ID. Its own selection and the playback item are
        // dropped, while device 77's selection stays.
        steps("click base_right_button", "type deviceedit_ipdomain_port_editview 8000",
            "type deviceedit_password_editview 12345", "click base_right_button", "wait 500");
        assertEquals("6", text("deviceedit_channel_count_editview"));
        assertEquals(1, mModel.getSelectedList().size());
        assertEquals(77, mModel.getSelectedList().get(0).getDeviceID());
        assertNull(mModel.getPlayBackSelectedItem());
        DeviceInfo device = stored(0);
        assertTrue(device.getID() != id);
        assertEquals("Renamed", device.getName());
        assertEquals(8000, device.getPort());
        assertEquals(1, mModel.getDeviceList().size());
    }

    @Test
    public void longPressAndConfirmDeletesTheDeviceWithItsSelectionsAndFavourites() throws Exception
    {
        DeviceInfo device = CoreTestSupport.ipDevice("Home", 8000, "12345");
        mModel.getDeviceManager().addDevice(device);
        long id = device.getID();
        mModel.getSelectedList().add(new SelectedItemInfo(id, 1, 1));
        mModel.getFavoriteManager().addFavorite("Yard", Arrays.asList(new SelectedItemInfo(id, 1, 2)));
        mModel.setPlayBackSelectedItem(new SelectedItemInfo(id, 1, 2));
        // Answering no keeps the device.
        steps("back", "click base_left_button", "click menu_devicemanager", "longitem devicemanager_device_list 0",
            "dialog negative");
        assertEquals(1, mModel.getDeviceList().size());

        // Confirming removes the device with its selection, its favourite and the playback item.
        // The restart shows none of them come back from the database.
        steps("longitem devicemanager_device_list 0", "dialog positive");
        assertEquals(0, ((ListView)mApp.view("devicemanager_device_list")).getCount());
        assertTrue(mModel.getSelectedList().isEmpty());
        assertTrue(mModel.getFavoriteList().isEmpty());
        assertNull(mModel.getPlayBackSelectedItem());
        CoreTestSupport.restartDatabase();
        assertTrue(mModel.getDeviceList().isEmpty());
        assertTrue(mModel.getSelectedList().isEmpty());
        assertTrue(mModel.getFavoriteList().isEmpty());
    }

    @Test
    public void startLiveSelectsAtMostSixteenChannelsAndOpensTheLiveView() throws Exception
    {
        DeviceInfo device = CoreTestSupport.ipDevice("Big", 8009, "12345");
        ArrayList<ChannelInfo> channels = new ArrayList<ChannelInfo>();
        for (int i = 1; i <= 20; i++)
        {
            // Twenty ordinary channels numbered 1 to 20, named "01" to "20".
            channels.add(new ChannelInfo(0, String.format("%02d", i), 1, i, true));
        }
        device.setChannelList(channels);
        device.setChannelCount(20);
        mModel.getDeviceManager().addDevice(device);
        // A selection of another device exists before live view is started.
        mModel.getSelectedList().add(new SelectedItemInfo(77, 1, 1));

        steps("back", "click base_left_button", "click menu_devicemanager", "item devicemanager_device_list 0",
            "click deviceedit_startlive_button");
        assertEquals("RealPlayActivity", screen());
        // Starting live replaces the earlier selection with the first 16 channels only, in channel
        // order.
        assertEquals(16, mModel.getSelectedList().size());
        for (int i = 0; i < 16; i++)
        {
            SelectedItemInfo s = mModel.getSelectedList().get(i);
            // Each selection is compared as "deviceID/type/number", e.g. "<id>/1/1" to
            // "<id>/1/16".
            assertEquals(device.getID() + "/1/" + (i + 1), s.getDeviceID() + "/" + s.getChannelType() + "/" + s.getChannelNo());
        }
    }

    @Test
    public void defaultPasswordIsReplacedOnTheRecorderAndUsedForTheNextLogin() throws Exception
    {
        addByIp("Home", "8000", "12345");
        // Logging in with 12345 opens the change-password dialog right after saving.
        assertTrue(mApp.dialog().isShowing());
        // Mismatched entries show the not-match message. Re-entering the current password shows
        // the unchanged error, and each message is dismissed with positive.
        steps("type change_device_password_editview x", "type change_device_password_check_editview y",
            "dialog positive");
        assertTrue(mApp.screen().contains(mApp.current().getString(R.string.password_error_not_match)));
        steps("dialog positive", "type change_device_password_editview 12345",
            "type change_device_password_check_editview 12345", "dialog positive");
        assertTrue(mApp.screen().contains(mApp.current().getString(R.string.change_device_password_unchanged_error)));
        steps("dialog positive", "type change_device_password_editview newpass1",
            "type change_device_password_check_editview newpass1", "dialog positive", "wait 500");
        // On success a toast confirms it and the form holds the new password.
        assertEquals(mApp.current().getString(R.string.change_device_password_succeeded), ShadowToast.getTextOfLatestToast());
        assertEquals("newpass1", text("deviceedit_password_editview"));

        NET_DVR_DEVICEINFO_V30 info = new NET_DVR_DEVICEINFO_V30();
        // The recorder now refuses the old password.
        assertEquals(-1, HCNetSDK.getInstance().NET_DVR_Login_V30("127.0.0.1", 8000, "admin", "12345", info));
        DeviceInfo device = mModel.getDeviceList().get(0);
        assertTrue(device.getUserID() != -1);
        device.logout();
        // After logout the stored password is the new one, and the next login succeeds with it.
        assertEquals("newpass1", stored(0).getPassword());
        assertEquals(DeviceInfo.DEVICE_STATUS_ENUM.SUCC, mModel.getDeviceList().get(0).login());
    }
}
