// Stand-in for the outside recorder SDK (com.hikvision.netsdk), not the real one.
package com.hikvision.netsdk;

public class NET_DVR_CLIENTINFO {
    public int lChannel;
    public int lLinkMode;
    public String sMultiCastIP;
}
