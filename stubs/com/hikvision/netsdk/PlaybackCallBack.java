// Stand-in for the outside recorder SDK (com.hikvision.netsdk), not the real one.
package com.hikvision.netsdk;

public interface PlaybackCallBack {
    void fPlayDataCallBack(int handle, int dataType, byte[] buf, int size);
}
