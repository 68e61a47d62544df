// Stand-in for the outside recorder SDK (com.hikvision.netsdk), not the real one.
package com.hikvision.netsdk;

public class NET_DVR_RESOLVE_DEVICEINFO {
    public byte[] sGetIP = new byte[16];
    public int dwPort;
}
