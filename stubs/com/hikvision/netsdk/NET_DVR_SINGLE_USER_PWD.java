// Stand-in for the outside recorder SDK (com.hikvision.netsdk), not the real one.
package com.hikvision.netsdk;

public class NET_DVR_SINGLE_USER_PWD {
    public byte[] byPassword = new byte[32];
}
