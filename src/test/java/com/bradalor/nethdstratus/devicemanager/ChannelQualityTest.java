/*
 * Checks how a channel's quality levels map onto the recorder's stream settings. setUp logs in the
 * device on port 8000 and waits for channel 1's name. Tests then read a channel's ability info,
 * switch its quality level and read the stored compression config back through the SDK. Helpers
 * pick an ordinary channel by number, format one stream's stored settings and join a group's
 * option names.
 */
package com.bradalor.nethdstratus.devicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hikvision.netsdk.HCNetSDK;
import com.hikvision.netsdk.NET_DVR_COMPRESSIONCFG_V30;
import com.hikvision.netsdk.NET_DVR_COMPRESSION_INFO_V30;
import com.bradalor.nethdstratus.quality.QualityChildInfo;
import com.bradalor.nethdstratus.quality.QualityControl.CurStreamInfo;
import com.bradalor.nethdstratus.quality.QualityGroupInfo.QualityGroupTypeEnum;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelQualityTest
{
    private DeviceInfo mDevice;

    @Before
    public void setUp() throws InterruptedException
    {
        CoreTestSupport.reset();
        mDevice = CoreTestSupport.ipDevice("Home", 8000, "12345");
        mDevice.login();
        // Login starts a thread that renames channels from their numbers. Waiting for it keeps
        // that thread from still running while a test queries the recorder.
        CoreTestSupport.waitForName(channel(1));
    }

    private ChannelInfo channel(int no)
    {
        for (ChannelInfo c : mDevice.getChannelList())
        {
            // Type 1 selects ordinary channels, so the zero channel (type 3) is never returned
            // even when its number matches.
            if (c.getChannelNo() == no && c.getChannelType() == 1)
            {
                return c;
            }
        }
        throw new AssertionError("no channel " + no);
    }

    /** resolution/frame rate/bit rate the recorder has stored for a stream of the channel. */
    private String stored(int no, int stream)
    {
        NET_DVR_COMPRESSIONCFG_V30 cfg = new NET_DVR_COMPRESSIONCFG_V30();
        assertTrue(HCNetSDK.getInstance().NET_DVR_GetDVRConfig(mDevice.getUserID(),
                HCNetSDK.NET_DVR_GET_COMPRESSCFG_V30, no, cfg));
        // Stream 0 reads the main record parameters and any other value reads the net stream
        // parameters.
        NET_DVR_COMPRESSION_INFO_V30 s = (0 == stream) ? cfg.struNormHighRecordPara : cfg.struNetPara;
        // The three values are joined with slashes, e.g. "19/0/19" after level 1 is written to
        // stream 1.
        return s.byResolution + "/" + s.dwVideoFrameRate + "/" + s.dwVideoBitrate;
    }

    @Test
    public void levelsWriteTheirStreamSettingsAndAreReadBack()
    {
        ChannelInfo c = channel(1);
        AbilityAndStreamInfo info = c.getAbilityAndStreamInfo();
        assertTrue(c.getAbility());
        assertTrue(info.isAbilitySupportClear() && info.isAbilitySupportBalance() && info.isAbilitySupportFluent()
                && info.isAbilitySupportCustom());
        assertEquals("704*576,1280*720,1920*1080,", names(info, QualityGroupTypeEnum.RESOLUTION));
        assertEquals("1,4,10,15,Full,", names(info, QualityGroupTypeEnum.FRAMERATE));

        // Level 1 with no custom stream info switches the channel to stream type 1 and writes that
        // stream's settings to the recorder.
        assertTrue(c.setQualityLevel(1, null));
        assertEquals(1, c.getStreamType());
        assertEquals("19/0/19", stored(1, 1));
        // getAbility refreshes the same info object read earlier, so its current level must now
        // come back as 1.
        assertTrue(c.getAbility());
        assertEquals(1, info.getCurQualityLevel());
        // Level 3 with these custom values is refused and returns false.
        assertFalse(c.setQualityLevel(3, new CurStreamInfo(0, 99, 14, 19)));
    }

    @Test
    public void withoutSubStreamOnlyMainStreamLevelsAreOffered()
    {
        // channel 3 has no sub stream on the recorder
        ChannelInfo c = channel(3);
        assertTrue(c.getAbility());
        assertEquals(0, c.getStreamType());
        // Without a sub stream the balance level is not offered, so setting level 1 fails and the
        // current level stays 0.
        assertFalse(c.getAbilityAndStreamInfo().isAbilitySupportBalance());
        assertFalse(c.setQualityLevel(1, null));
        assertEquals(0, c.getAbilityAndStreamInfo().getCurQualityLevel());

        // a channel whose sub stream failed to start is kept to the main stream
        ChannelInfo d = channel(2);
        assertTrue(d.getAbility());
        assertTrue(d.getAbilityAndStreamInfo().isAbilitySupportFluent());
        // The mark only takes effect on the next getAbility. After that call fluent is gone and
        // the stream type falls back to 0.
        d.getStreamConfig().setNotSupportSubStream();
        d.getAbility();
        assertFalse(d.getAbilityAndStreamInfo().isAbilitySupportFluent());
        assertEquals(0, d.getStreamType());

        // the zero channel has no settings of its own
        ChannelInfo zero = mDevice.getChannelList().get(mDevice.getChannelList().size() - 1);
        assertEquals(3, zero.getChannelType());
        assertFalse(zero.getAbility());
        assertFalse(zero.setQualityLevel(0, null));
    }

    private static String names(AbilityAndStreamInfo info, QualityGroupTypeEnum group)
    {
        StringBuilder sb = new StringBuilder();
        // Options come from stream 0's list for the group. Each name gets a trailing comma, so
        // every expected string ends with one.
        for (QualityChildInfo child : info.getChildList(0, group))
        {
            sb.append(child.getValueName()).append(',');
        }
        return sb.toString();
    }
}
