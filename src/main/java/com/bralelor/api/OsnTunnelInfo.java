/*
 * Carries one tunnel's device id, service port, local port and status for the native tunnel calls,
 * with integer statuses converted through OsnStatus.fromInteger.
 */
package com.bralelor.api;

public class OsnTunnelInfo
{
	private int servicePort, localPort;
	private OsnStatus tunnelStatus;
	private String deviceId;

	public OsnTunnelInfo() {	
		servicePort = 0;
		localPort = 0;
		// A fresh record starts as not connected, with both ports 0 and an empty id.
		tunnelStatus = OsnStatus.OSN_ERROR_CANNOT_CONNECT_TO_AGENT;
		deviceId = "";
	}

	public OsnTunnelInfo(OsnTunnelInfo oti) {
		
		servicePort = oti.servicePort;
		localPort = oti.localPort;
		tunnelStatus = oti.tunnelStatus;
		deviceId = oti.deviceId;
	}

	public OsnTunnelInfo(String id, int sp, int lp, int ots) {
		
		servicePort = sp;
		localPort = lp;
		tunnelStatus = OsnStatus.fromInteger(ots);
		deviceId = id;
	}

	public int getservicePort() { return servicePort; }
	public int getlocalPort() { return localPort; }
	public OsnStatus gettunnelStatus() { return tunnelStatus; }
	/**
	 * The ordinal is the inverse of fromInteger for in-range codes, so OSN_OK yields 0.
	 */
	public int gettunnelStatusValue() { return tunnelStatus.ordinal(); }
	public String getdeviceId() { return deviceId; }
	public void setservicePort(int sp) { servicePort = sp; }
	public void setlocalPort(int lp) { localPort = lp; }
	public void settunnelStatus(OsnStatus ts) { tunnelStatus = ts; }
	public void settunnelStatus(int ts) { tunnelStatus = OsnStatus.fromInteger(ts); }
	public void setdeviceId(String ID) { deviceId = ID; }

}
