// Stand-in for the outside recorder SDK (com.hikvision.netsdk), not the real one.
package com.hikvision.netsdk;

public class NET_DVR_FINDDATA_V30 {
    public NET_DVR_TIME struStartTime = new NET_DVR_TIME();
    public NET_DVR_TIME struStopTime = new NET_DVR_TIME();
    public byte byFileType;
}
