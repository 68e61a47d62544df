// Stand-in for the outside recorder SDK (com.hikvision.netsdk), not the real one.
package com.hikvision.netsdk;

public class NET_DVR_COMPRESSION_INFO_V30 {
    public int byResolution, dwVideoBitrate, dwVideoFrameRate;
}
