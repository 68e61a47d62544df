/*
 * Checks how InfoManager maps error codes to texts for SDK codes, app codes and unknown codes, and
 * checks ErrorManager's fallback text for an SDK code.
 */
package com.bradalor.nethdstratus.info;

import static org.junit.Assert.assertEquals;

import com.hikvision.netsdk.HCNetSDK;
import com.bradalor.nethdstratus.R;
import com.bradalor.nethdstratus.global.GlobalApplication;
import com.bradalor.nethdstratus.util.ErrorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoManagerTest
{
    @Test
    public void sdkAppAndUnknownCodesMapToTheirTexts()
    {
        GlobalApplication app = GlobalApplication.getInstance();
        InfoManager info = app.getInfoManager();
        assertEquals(app.getString(R.string.sdk_password_error), info.getErrorStringByID(HCNetSDK.NET_DVR_PASSWORD_ERROR));
        assertEquals(app.getString(R.string.sdk_dvrnosupport_err), info.getErrorStringByID(HCNetSDK.NET_DVR_NOSUPPORT));
        assertEquals(app.getString(R.string.sdk_domain_resolution_failed),
                info.getErrorStringByID(HCNetSDK.NET_DVR_DOMAIN_RESOLUTION_FAILED));
        // Codes 8000, 8002 and 8004 all map to the same live-play failure text.
        for (int code : new int[] { 8000, 8002, 8004 })
        {
            assertEquals(app.getString(R.string.play_live_fail), info.getErrorStringByID(code));
        }
        int[] deviceChecks = { R.string.device_name_null, R.string.device_name_already_exist,
                R.string.device_address_null, R.string.server_address_null, R.string.device_alias_null,
                R.string.device_mark_null, R.string.device_port_null, R.string.device_username_null,
                R.string.device_password_null, R.string.port_value_range, R.string.device_already_exist,
                R.string.device_max_count };
        // The app's device-check codes run upward from 8030 in this array's order, e.g. k = 9
        // gives 8039, the port range text.
        for (int k = 0; k < deviceChecks.length; k++)
        {
            assertEquals(app.getString(deviceChecks[k]), info.getErrorStringByID(8030 + k));
        }
        assertEquals(app.getString(R.string.create_tunnel_failed), info.getErrorStringByID(8043));
        // Code 8042 has no text of its own and falls back to "Error code " plus the number.
        // ErrorManager does the same for NET_DVR_NOSPECFILE, which is 33.
        assertEquals("Error code 8042", info.getErrorStringByID(8042));
        assertEquals("Error code 33", ErrorManager.getErrorString(HCNetSDK.NET_DVR_NOSPECFILE));
    }
}
