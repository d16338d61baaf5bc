/*
 * Parses one received frame package: a 40-byte header of ten little-endian ints followed by
 * payload bytes. init fills the public fields that FrameList uses to group and order packages, and
 * release drops the payload once the frame is assembled.
 */
package com.dradalor.frame.dat;

import android.annotation.SuppressLint;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

@SuppressLint("DefaultLocale")
public class FramePackage {
	private static final boolean DEBUG = false;
	private static final boolean DEBUG_DATA = false;

	/**
	 * Header fields in wire order, each read by init from four bytes.
	 */
	public int checkSum = 0;
	public int frameId = 0;
	public int frameSize = 0;
	public int packageMax = 0;
	public int packageId = 0;
	public int packageSize = 0;
	public int recivedId = 0;
	public int command = 0;
	public int commandId = 0;
	public int parament = 0;
	public byte[] data = null;

	private static final boolean PAKAGE_CHECKSUM = false;

	/**
	 * Little-endian: b0 is the lowest byte. Example: bytes 01 00 00 00 give 1.
	 */
	private static int BytesToInt(byte b0, byte b1, byte b2, byte b3) {
		return	((((int)b0) & 0xFF) << 0) | 
				((((int)b1) & 0xFF) << 8) | 
				((((int)b2) & 0xFF) << 16) | 
				((((int)b3) & 0xFF) << 24);
	}

	/**
	 * Same little-endian order for two bytes, giving 0 to 65535.
	 */
	private static int BytesToShort(byte b0, byte b1) {
		return	((((int)b0) & 0xFF) << 0) | 
				((((int)b1) & 0xFF) << 8);
	}

	/**
	 * XORs little-endian 4-byte words from offset up to offset + len, zero-padding a word cut
	 * short by the array end. The first word seeds the result; if that word alone is partial, it
	 * is returned at once. Bytes 01 00 00 00 02 00 00 00 with offset 0 and len 8 give 1 ^ 2 = 3;
	 * null data gives 0.
	 */
	public static int makeChecksum(byte[] data, int offset, int len) {
		int checksum = 0;

		int pos = 0;

		if (data != null) {
			pos = offset;

			// the first block seeds the checksum
			if (pos + 3 < data.length) {
				checksum = BytesToInt(
						data[pos+0],
						data[pos+1],
						data[pos+2],
						data[pos+3]);
			} else if (pos + 2 < data.length) {
				checksum = BytesToInt(
						data[pos+0],
						data[pos+1],
						data[pos+2],
						(byte)0);
				return checksum;
			} else if (pos + 1 < data.length) {
				checksum = BytesToInt(
						data[pos+0],
						data[pos+1],
						(byte)0, (byte)0);
				return checksum;
			} else if (pos + 0 < data.length) {
				checksum = BytesToInt(
						data[pos+0],
						(byte)0, (byte)0, (byte)0);
				return checksum;
			}

			// Words past the array end match no branch and add nothing, so len may reach beyond
			// data.length.
			for (pos = offset + 4; pos < offset + len; pos += 4) {
				if (pos + 3 < data.length) {
					checksum ^= ((~0) & BytesToInt(
							data[pos+0],
							data[pos+1],
							data[pos+2],
							data[pos+3]));
				} else if (pos + 2 < data.length) {
					checksum ^= ((~0) & BytesToInt(
							data[pos+0],
							data[pos+1],
							data[pos+2],
							(byte)0));
				} else if (pos + 1 < data.length) {
					checksum ^= ((~0) & BytesToInt(
							data[pos+0],
							data[pos+1],
							(byte)0, (byte)0));
				} else if (pos + 0 < data.length) {
					checksum ^= ((~0) & BytesToInt(
							data[pos+0],
							(byte)0, (byte)0, (byte)0));
				}
			}
		}

		return checksum;
	}

	/**
	 * Returns false for fewer than 40 bytes, or for a packageSize that is not from 1 up to one
	 * byte under 1 MiB. Given 40 bytes, the header fields are set even when false is returned. A
	 * null array throws.
	 */
	public boolean init(byte[] v) {
		boolean result = true;

		// the header is ten 4-byte fields
		if (v.length >= 40) {
			int pos = 0;

			checkSum = BytesToInt(v[pos + 0], v[pos + 1], v[pos + 2], v[pos + 3]);
			pos += 4;
			frameId = BytesToInt(v[pos + 0], v[pos + 1], v[pos + 2], v[pos + 3]);
			pos += 4;
			frameSize = BytesToInt(v[pos + 0], v[pos + 1], v[pos + 2], v[pos + 3]);
			pos += 4;
			packageMax = BytesToInt(v[pos + 0], v[pos + 1], v[pos + 2], v[pos + 3]);
			pos += 4;
			packageId = BytesToInt(v[pos + 0], v[pos + 1], v[pos + 2], v[pos + 3]);
			pos += 4;
			packageSize = BytesToInt(v[pos + 0], v[pos + 1], v[pos + 2], v[pos + 3]);
			pos += 4;
			recivedId = BytesToInt(v[pos + 0], v[pos + 1], v[pos + 2], v[pos + 3]);
			pos += 4;
			command = BytesToInt(v[pos + 0], v[pos + 1], v[pos + 2], v[pos + 3]);
			pos += 4;
			commandId = BytesToInt(v[pos + 0], v[pos + 1], v[pos + 2], v[pos + 3]);
			pos += 4;
			parament = BytesToInt(v[pos + 0], v[pos + 1], v[pos + 2], v[pos + 3]);
			pos += 4;

			// The payload length is everything after the header, not packageSize, so a 1040-byte
			// array always yields a 1000-byte payload.
			int len = v.length - 40;

			// the checksum is computed but not verified
			makeChecksum(v, pos, len);

			if (data != null) {
				data = null;
			}

			if (packageSize > 0) {
				if (packageSize < (1 * 1024 * 1024)) {
					data = new byte[len];

					int i = 0;
					for (i = 0; i < len; i++) {
						if (pos >= v.length) {
							break;
						} else {
							data[i] = v[pos++];
						}
					}
				} else {
					result = false;
				}
			} else {
				result = false;
			}
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Writes the bytes to the external storage root as frame_<frameId>-pack_<packId>.bin,
	 * replacing any file of that name; write errors are only printed.
	 */
	public void saveToFile(int frameId, int packId, byte[] data) {
		String fullpath = String.format("frame_%d-pack_%d.bin", frameId, packId);
		String strName = Environment.getExternalStorageDirectory() + "/" + fullpath;

		File cacheFile = new File(strName);

		try (FileOutputStream out = new FileOutputStream(cacheFile)) {
			out.write(data);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void dump() {
	}

	/**
	 * Drops the payload reference; the header fields keep their values.
	 */
	public void release() {
		if (data != null) {
			data = null;
		}
	}
}
