// Stand-in for the outside recorder SDK (com.hikvision.netsdk), not the real one.
package com.hikvision.netsdk;

/** Base of the structs that NET_DVR_GetDVRConfig / NET_DVR_SetDVRConfig take. */
public class NET_DVR_CONFIG {
}
