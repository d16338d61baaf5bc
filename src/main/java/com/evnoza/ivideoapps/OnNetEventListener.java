/*
 * Callback interface for network link events: connection state changes, disconnection, and data
 * received from a remote address.
 */
package com.evnoza.ivideoapps;

import java.net.InetAddress;

public interface OnNetEventListener {
	
	public void OnConnect(Object sender,  boolean isConnected);
	public void OnDisconnect(Object sender);
	public void OnRecive(Object sender,  InetAddress remoteAddr, byte[] data);
}
