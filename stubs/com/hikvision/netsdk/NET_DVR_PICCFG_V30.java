// Stand-in for the outside recorder SDK (com.hikvision.netsdk), not the real one.
package com.hikvision.netsdk;

public class NET_DVR_PICCFG_V30 extends NET_DVR_CONFIG {
    public byte[] sChanName = new byte[32];
}
