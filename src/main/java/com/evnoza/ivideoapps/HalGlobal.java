/*
 * Holds constants for two serial links and a network data link: device paths, baud rates, a
 * default server address and port, and a 128 KiB buffer size.
 */
package com.evnoza.ivideoapps;

/***
 *此类配置了串口和网络一些基本设置，如果有需要修改端口可在该文件修改
 */
public class HalGlobal {
	public static final boolean HAL_DEBUG=false;
	public static final String WIFI_SERIAL_PORT="/dev/ttyS1";
	public static final int WIFI_SERIAL_SPEED=57600;
	public static final String MIDI_SERIAL_PORT="/dev/ttyS5";
	/**
	 * 31250 is the standard MIDI serial rate.
	 */
	public static final int MIDI_SERIAL_SPEED=31250;
	public static final int HAL_SERIAL_BAUD=57600;
	
	public static final String NET_DEFAULT_SERVER_ADDR="192.168.1.1";
	public static final int NET_DATA_DEFAULT_PORT=8000;
	public static final int NET_DATA_BUFFER_SIZE=128*1024;
	public static final boolean NET_DATA_COPY_BUFFER=true;

}
