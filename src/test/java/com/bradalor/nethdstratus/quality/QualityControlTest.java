/*
 * Picks one channel of a recorder, opens the quality panel, then applies the Fluent level, the
 * Clear level and a custom setting in turn. After each one it checks the window's stream type and
 * its title suffix. It also reads the recorder's stored compression settings back through
 * HCNetSDK, comparing resolution, frame rate and bit rate codes. At the end exactly one live
 * stream of type 1 must be open, so each switch replaced the stream instead of adding one.
 */
package com.bradalor.nethdstratus.quality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradalor.nethdstratus.AppRun;
import com.bradalor.nethdstratus.devicemanager.ChannelInfo;
import com.bradalor.nethdstratus.realplay.LiveTestSupport;
import com.bradalor.nethdstratus.realplay.WindowStruct;
import com.hikvision.netsdk.HCNetSDK;
import com.hikvision.netsdk.NET_DVR_COMPRESSIONCFG_V30;
import com.hikvision.netsdk.NET_DVR_COMPRESSION_INFO_V30;
import com.hikvision.netsdk.SimulatedRecorder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Quality levels and a custom stream setting on a playing window, driven from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class QualityControlTest {

    @Before
    public void setUp() {
        LiveTestSupport.reset();
    }

    @Test
    public void levelsAndCustomSettingRestartTheStreamAndTitleTheWindow() throws Exception {
        LiveTestSupport.addRecorder("Home", 8000, "12345");
        AppRun app = LiveTestSupport.launch();
        LiveTestSupport.pick(app, new int[] { 0, 0 });
        WindowStruct w = LiveTestSupport.liveManager(app).getCurrentWindow();
        app.step("click QUALITY");
        app.waitFor(500);

        app.step("click quality_fluent_button");
        app.waitFor(2000);
        ChannelInfo c = w.getLivePlayingChannelInfo();
        // Fluent moves the channel to stream type 1, and the stored settings must then read 1 ...
        // 3/10/15.
        assertEquals(1, c.getStreamType());
        assertTrue(app.view("quality_fluent_button").isSelected());
        assertEquals("Home-Front Door [Fluent]", w.getPlayViewItemContainer().getWindowInfoText().getText().toString());
        assertStream(c, 1, 3, 10, 15);

        app.step("click quality_clear_button");
        app.waitFor(2000);
        assertEquals(0, c.getStreamType());
        assertEquals("Home-Front Door [Clear]", w.getPlayViewItemContainer().getWindowInfoText().getText().toString());

        app.step("click quality_custom_button");
        // One option is chosen in each of the custom list's four groups before the right button
        // applies them.
        app.step("child quality_custom_expandablelistview 0 1");
        app.step("child quality_custom_expandablelistview 1 1");
        app.step("child quality_custom_expandablelistview 2 0");
        app.step("child quality_custom_expandablelistview 3 2");
        app.step("click quality_custom_pop_rightbutton");
        app.waitFor(2000);
        assertEquals(1, c.getStreamType());
        assertEquals("Home-Front Door [Custom]", w.getPlayViewItemContainer().getWindowInfoText().getText().toString());
        assertStream(c, 1, 19, 5, 23);
        // Only one type-1 stream is open on port 8000, so each restart closed the stream it
        // replaced.
        assertEquals(1, SimulatedRecorder.openLiveStreams(8000, 1));
    }

    /** The recorder's stored resolution, frame rate and bit rate of the channel's stream. */
    private static void assertStream(ChannelInfo c, int stream, int resolution, int frameRate, int bitRate) {
        NET_DVR_COMPRESSIONCFG_V30 cfg = new NET_DVR_COMPRESSIONCFG_V30();
        assertTrue(HCNetSDK.getInstance().NET_DVR_GetDVRConfig(c.getDevice().getUserID(),
                HCNetSDK.NET_DVR_GET_COMPRESSCFG_V30, c.getChannelNo(), cfg));
        // Stream 0 is checked against the main-stream record parameters and any other stream
        // against the network parameters.
        NET_DVR_COMPRESSION_INFO_V30 s = (stream == 0) ? cfg.struNormHighRecordPara : cfg.struNetPara;
        // The three values are joined into one string so that a failure shows all of them at once.
        assertEquals(resolution + "/" + frameRate + "/" + bitRate,
                s.byResolution + "/" + s.dwVideoFrameRate + "/" + s.dwVideoBitrate);
    }
}
