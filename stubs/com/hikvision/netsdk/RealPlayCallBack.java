// Stand-in for the outside recorder SDK (com.hikvision.netsdk), not the real one.
package com.hikvision.netsdk;

public interface RealPlayCallBack {
    void fRealDataCallBack(int realHandle, int dataType, byte[] buffer, int size);
}
