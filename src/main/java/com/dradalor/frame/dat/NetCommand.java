/*
 * Builds command packets for the network link: a HEAD tag, the parameter length, the command code,
 * the command serial number, the parameter bytes and a trailing XOR checksum. Command codes are
 * the four-letter strings below, turned into ints by stringToCommand.
 */
package com.dradalor.frame.dat;

public class NetCommand {
	private static final String TAG = "NetCommand";

	private static final boolean DEBUG = false;

	public static final String CMD_VIDEO_OPEN = "OPEN";
	public static final String CMD_VIDEO_CLOSE = "STOP";
	public static final String CMD_STATE_ERROR = "ERRO";

	public static final String CMD_CHANGE_LIGHT = "LED+";
	public static final String CMD_RECORD_START = "PLAY";
	public static final String CMD_RECORD_STOP = "PAUS";
	public static final String CMD_TAKE_PHOTO = "PHOT";
	public static final String CMD_WIFI_SYNC = "CLEN";
	public static final String CMD_VIDEO_ZOOM = "ZOOM";
	public static final String CMD_VIDEO_FLIP = "INVE";
	public static final String CMD_SSID_SETUP = "WIFI";

	/**
	 * Prints the bytes as two-digit hex to standard output.
	 */
	public static void dump(byte[] array) {
		System.out.printf("NetCommand - array[]={\n");
		for (int i = 0; i < array.length; i++) {
			System.out.printf("%02x,", array[i]);
			if (i % 16 == 0) {
				System.out.printf("\n");
			}
		}
		System.out.printf("\n");
	}

	/**
	 * All ints are written little-endian. The packet is always 20 bytes plus the parameter length,
	 * and null parameters count as zero bytes.
	 */
	public static byte[] makeCommandPackage(int cmd, int cmdId, byte[] parament) {
		int allSize = 0;
		int parCommandSize = 0;

		if (parament != null) {
			allSize = 20 + parament.length;
			parCommandSize = parament.length;
		} else {
			allSize = 20;
			parCommandSize = 0;
		}

		byte[] result = new byte[allSize];
		int pos = 0;

		result[pos++] = 'H';
		result[pos++] = 'E';
		result[pos++] = 'A';
		result[pos++] = 'D';
		result[pos++] = (byte) ((parCommandSize >> 0) & 0xff);
		result[pos++] = (byte) ((parCommandSize >> 8) & 0xff);
		result[pos++] = (byte) ((parCommandSize >> 16) & 0xff);
		result[pos++] = (byte) ((parCommandSize >> 24) & 0xff);

		// 指令
		result[pos++] = (byte) ((cmd >> 0) & 0xff);
		result[pos++] = (byte) ((cmd >> 8) & 0xff);
		result[pos++] = (byte) ((cmd >> 16) & 0xff);
		result[pos++] = (byte) ((cmd >> 24) & 0xff);
		// 指令序列号
		result[pos++] = (byte) ((cmdId >> 0) & 0xff);
		result[pos++] = (byte) ((cmdId >> 8) & 0xff);
		result[pos++] = (byte) ((cmdId >> 16) & 0xff);
		result[pos++] = (byte) ((cmdId >> 24) & 0xff);

		// 指令参数
		if (parament != null) {
			for (int i = 0; i < parament.length; i++) {
				result[pos++] = parament[i];
			}
		}

		// 取除了校验和4字节数据最后的剩余数据参与校验和计算，并令结果为最后4个字节
		int checksum = 0;
		// The checksum XORs little-endian 4-byte words over every byte before the trailer,
		// zero-filling a short last word. With no parameters those are the four words HEAD, 0, cmd
		// and cmdId, so the checksum equals the HEAD word ^ cmd ^ cmdId.
		int len = result.length - 4; // 去除最后4个字节的检验和数据

		int c = 0;
		for (int i = 0; i < len; i += 4) {
			if (len > i + 3) {
				c = result[i + 0] & 0xff
						| ((result[i + 1] & 0xff) << 8)
						| ((result[i + 2] & 0xff) << 16)
						| ((result[i + 3] & 0xff) << 24);
			} else if (len > i + 2) {
				c = result[i + 0] & 0xff
						| ((result[i + 1] & 0xff) << 8)
						| ((result[i + 2] & 0xff) << 16);
			} else if (len > i + 1) {
				c = result[i + 0] & 0xff | ((result[i + 1] & 0xff) << 8);
			} else if (len > i + 0) {
				c = result[i + 0] & 0xff;
			} else {
				c = 0;
			}
			checksum = checksum ^ c;
		}

		result[pos++] = (byte) ((checksum >> 0) & 0xff);
		result[pos++] = (byte) ((checksum >> 8) & 0xff);
		result[pos++] = (byte) ((checksum >> 16) & 0xff);
		result[pos++] = (byte) ((checksum >> 24) & 0xff);

		return result;
	}

	/**
	 * Packs the first four characters with the first in the low byte, so writing the result
	 * little-endian sends the letters in their original order, e.g. OPEN as O, P, E, N. Strings
	 * shorter than four characters throw.
	 */
	public static int stringToCommand(String cmd) {
		char ch0 = cmd.charAt(0);
		char ch1 = cmd.charAt(1);
		char ch2 = cmd.charAt(2);
		char ch3 = cmd.charAt(3);

		int value = (ch1 << 8) | ch0 | (ch2 << 16) | (ch3 << 24);

		return value;
	}
}
