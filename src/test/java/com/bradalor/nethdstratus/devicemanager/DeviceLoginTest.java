/*
 * Exercises DeviceInfo.login against recorders reached directly by IP and through the cloud
 * tunnel. A successful login yields a user ID and named channels, and a repeated login reports
 * READY. A failed login leaves the user ID at -1 and a last error code that maps to its text. Each
 * test starts from CoreTestSupport.reset, so devices, lists and the database are fresh.
 */
package com.bradalor.nethdstratus.devicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradalor.nethdstratus.R;
import com.bradalor.nethdstratus.global.GlobalApplication;
import com.bradalor.nethdstratus.util.ErrorManager;
import com.bralelor.api.OsnStatus;
import com.bralelor.api.OsnTunnelInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceLoginTest
{
    @Before
    public void setUp()
    {
        CoreTestSupport.reset();
    }

    private static String errorText(DeviceInfo device)
    {
        // Maps the device's last error code to the text the app would show for it.
        return GlobalApplication.getInstance().getInfoManager().getErrorStringByID(device.getLastErrorCode());
    }

    private static String text(int id)
    {
        return GlobalApplication.getInstance().getString(id);
    }

    @Test
    public void loginGivesUserIdAndNamedChannels() throws Exception
    {
        DeviceInfo device = CoreTestSupport.ipDevice("Home", 8000, "12345");
        assertEquals(DeviceInfo.DEVICE_STATUS_ENUM.SUCC, device.login());
        assertTrue(device.getUserID() >= 0);
        assertTrue(device.isOnLine());
        StringBuilder names = new StringBuilder();
        for (ChannelInfo c : device.getChannelList())
        {
            // Only ordinary channels are waited on; the zero channel's name is read as it stands.
            if (3 != c.getChannelType())
            {
                CoreTestSupport.waitForName(c);
            }
            names.append(c.getName()).append(',');
        }
        // Names come in list order: five ordinary channels, then the zero channel last.
        assertEquals("Front Door,Yard,Garage,Gate,Parking,Zero channel,", names.toString());
        // A second login on a device that is already logged in returns READY instead of SUCC.
        assertEquals(DeviceInfo.DEVICE_STATUS_ENUM.READY, device.login());
        device.logout();
        // Logout resets the user ID to -1.
        assertEquals(-1, device.getUserID());
    }

    @Test
    public void wrongPasswordAndNoRecorderFailWithTheirSdkErrors()
    {
        DeviceInfo device = CoreTestSupport.ipDevice("Home", 8000, "wrong");
        assertEquals(DeviceInfo.DEVICE_STATUS_ENUM.FAIL, device.login());
        assertEquals(-1, device.getUserID());
        assertEquals(text(R.string.sdk_password_error), errorText(device));
        // ErrorManager must hold the same code as its last error, so both report the same failure.
        assertEquals(device.getLastErrorCode(), ErrorManager.getInstace().getLastError());

        // No recorder answers on port 8002, so this login fails with the connection error rather
        // than the password error.
        DeviceInfo nobody = CoreTestSupport.ipDevice("Nobody", 8002, "12345");
        assertEquals(DeviceInfo.DEVICE_STATUS_ENUM.FAIL, nobody.login());
        assertEquals(text(R.string.sdk_netconnectfail_err), errorText(nobody));
    }

    @Test
    public void cloudIdLogsInThroughTheTunnelAndAnUnknownIdFailsWith8043() throws Exception
    {
        // Registration mode 3 with an empty address reaches the recorder by its device ID and the
        // port set below.
        DeviceInfo device = new DeviceInfo("Cloud", "", 3, "", 8000, "admin", "12345");
        device.setDeviceID("NVR0000000001");
        device.setPort(8000);
        assertEquals(DeviceInfo.DEVICE_STATUS_ENUM.SUCC, device.login());
        assertTrue(device.getUserID() >= 0);
        // This is the same count of six entries that the IP login above lists.
        assertEquals(6, device.getChannelList().size());
        device.logout();

        // Port 8001, which no other test tunnels to: the failed login leaves no tunnel open.
        DeviceInfo wrong = new DeviceInfo("Cloud", "", 3, "", 8001, "admin", "wrong");
        wrong.setDeviceID("NVR0000000001");
        wrong.setPort(8001);
        assertEquals(DeviceInfo.DEVICE_STATUS_ENUM.FAIL, wrong.login());
        // Destroying a tunnel for this ID and port returns OSN_ERROR_INVALID_TUNNEL. That shows
        // the failed login closed the tunnel it had opened.
        assertEquals(OsnStatus.OSN_ERROR_INVALID_TUNNEL, GlobalApplication.getInstance().getTunnelApi()
            .destroyTunnel(new OsnTunnelInfo("NVR0000000001", 8001, 8001, 0)));

        DeviceInfo unknown = new DeviceInfo("Lost", "", 3, "", 8000, "admin", "12345");
        unknown.setDeviceID("NVR9999999999");
        unknown.setPort(8000);
        assertEquals(DeviceInfo.DEVICE_STATUS_ENUM.FAIL, unknown.login());
        // An unknown ID fails at tunnel creation. The failure is recorded as app code 8043, which
        // maps to the create-tunnel text.
        assertEquals(8043, unknown.getLastErrorCode());
        assertEquals(text(R.string.create_tunnel_failed), errorText(unknown));
    }
}
