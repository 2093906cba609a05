/*
 * Receives ZingayaAPI's connection and call events; the Call passed in may be null for an unknown
 * call id.
 */
package com.valvirix.zingaya;

// used as callback for ZingayaAPI class 
public interface ZingayaAPICallback {
	void onConnectionSuccessful();
	void onConnectionFailed(String reason);
	void onConnectionClosed();
	void onCallConnected(Call call);
	void onCallDisconnected(Call call);
	void onCallFailed(Call call, int code, String reason);
}
