/*
 * Configures a simulated recorder from properties, logs devices into it and checks the channel
 * list each login builds. tearDown resets the recorder so its configuration does not reach other
 * tests.
 */
package com.bradalor.nethdstratus.devicemanager;

import static org.junit.Assert.assertEquals;

import com.hikvision.netsdk.SimulatedRecorder;

import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelListRulesTest
{
    @Before
    public void setUp()
    {
        CoreTestSupport.reset();
    }

    @After
    public void tearDown()
    {
        SimulatedRecorder.reset();
    }

    private static String numbers(DeviceInfo device)
    {
        StringBuilder sb = new StringBuilder();
        for (ChannelInfo c : device.getChannelList())
        {
            sb.append(c.getChannelType()).append('/').append(c.getChannelNo()).append(' ');
        }
        return sb.toString();
    }

    @Test
    public void disabledChannelsAreTrimmedAndNumbersFollowTheDevice()
    {
        // Recorder 1 on port 8000 has two analog channels numbered from 5 and one zero channel
        // that is disabled.
        Properties p = new Properties();
        p.setProperty("recorder.1.port", "8000");
        p.setProperty("recorder.1.analog.count", "2");
        p.setProperty("recorder.1.analog.start", "5");
        p.setProperty("recorder.1.zero.count", "1");
        p.setProperty("recorder.1.zero.enabled", "0");
        SimulatedRecorder.load(p);
        DeviceInfo device = CoreTestSupport.ipDevice("Other", 8000, "12345");
        device.login();
        // Analog channels have type 1 and keep the device's numbering, so they are 5 and 6; the
        // disabled zero channel is left out.
        assertEquals("1/5 1/6 ", numbers(device));
        assertEquals(5, device.getStartChan());

        // a failed first login leaves one placeholder analog channel named "01"
        DeviceInfo failed = CoreTestSupport.ipDevice("Failed", 8000, "wrong");
        failed.login();
        assertEquals("1/1 ", numbers(failed));
        assertEquals("01", failed.getChannelList().get(0).getName());
    }
}
