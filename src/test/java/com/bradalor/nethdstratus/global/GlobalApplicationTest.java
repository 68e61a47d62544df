/*
 * Checks that application start-up copied osn.conf into the app's private directory and
 * initialised the tunnel API. After a shutdown, the API must initialise again and open and close a
 * tunnel to a known device ID.
 */
package com.bradalor.nethdstratus.global;

import android.content.Context;

import com.bralelor.api.OsnStatus;
import com.bralelor.api.OsnTunnelApi;
import com.bralelor.api.OsnTunnelInfo;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GlobalApplicationTest {

    @Test
    public void startCopiesTunnelConfigurationAndStartsTheTunnelApi() {
        GlobalApplication app = (GlobalApplication) RuntimeEnvironment.getApplication();
        assertEquals(app, GlobalApplication.getInstance());
        File home = app.getDir("", Context.MODE_PRIVATE);
        assertTrue(new File(home, "osn.conf").isFile());
        OsnTunnelApi tunnel = app.getTunnelApi();
        assertTrue(tunnel.isInitialized());

        // Shutting down first shows that InitApiCore can bring a stopped API back.
        tunnel.shutdown();
        assertEquals(OsnStatus.OSN_OK, tunnel.InitApiCore());
        OsnTunnelInfo info = new OsnTunnelInfo();
        // createTunnel fills the info that destroyTunnel is given to close the same tunnel.
        assertEquals(OsnStatus.OSN_OK, tunnel.createTunnel("NVR0000000001", 8000, 0, info));
        assertEquals(OsnStatus.OSN_OK, tunnel.destroyTunnel(info));
    }
}
