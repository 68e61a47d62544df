// Stand-in for the outside recorder SDK (com.hikvision.netsdk), not the real one.
package com.hikvision.netsdk;

public class NET_DVR_DEVICEINFO_V30 {
    public byte byAlarmOutPortNum, byChanNum, byStartChan, byZeroChanNum;
}
