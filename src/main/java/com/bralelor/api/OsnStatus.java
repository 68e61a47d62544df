/*
 * Maps native integer result codes onto status constants by their declaration order.
 */
package com.bralelor.api;

import android.util.Log;

public enum OsnStatus
{
	OSN_OK, 
	OSN_OK_P2P, 
	OSN_OK_RALAYED, 
	OSN_ERROR_API_NOT_INITIALIZED, 
	OSN_ERROR_NO_NETWORK, 
	OSN_ERROR_CANNOT_CONNECT_TO_AGENT, 
	OSN_ERROR_LOCAL_PORT_ALREADY_USED, 
	OSN_ERROR_AGENT_RESOURCES_LIMIT_REACHED, 
	OSN_ERROR_INVALID_DEVICE_ID, 
	OSN_ERROR_INVALID_SERVICE_PORT, 
	OSN_ERROR_INVALID_LOCAL_PORT, 
	OSN_ERROR_INVALID_TUNNEL, 
	OSN_ERROR;
	private static final String TAG = "OsnStatus";
	/**
	 * The index is the ordinal: 0 gives OSN_OK, 12 gives OSN_ERROR, and -1 or 13 fall back to
	 * OSN_ERROR, so reordering the constants changes every mapping.
	 */
	static OsnStatus fromInteger(int osnStatus)
	{
		OsnStatus	os = null;
		if (osnStatus >= 0 && osnStatus < values().length) os = values()[osnStatus];
		else {
			Log.d(TAG, "Index out of bounds look into this.");
			os = OSN_ERROR;
		}
		
		return os;
	}
}
