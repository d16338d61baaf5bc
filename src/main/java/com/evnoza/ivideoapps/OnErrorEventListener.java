/*
 * Callback interface that reports an error event with a device number and payload bytes.
 */
package com.evnoza.ivideoapps;

public interface OnErrorEventListener {
	
	public void OnErrorEvent(int deviceNo, int event, byte[] data);

}
