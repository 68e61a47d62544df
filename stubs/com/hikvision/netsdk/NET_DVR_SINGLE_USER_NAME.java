// Stand-in for the outside recorder SDK (com.hikvision.netsdk), not the real one.
package com.hikvision.netsdk;

public class NET_DVR_SINGLE_USER_NAME {
    public byte[] byUserName = new byte[32];
}
