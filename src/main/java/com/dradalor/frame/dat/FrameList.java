/*
 * Gathers network packages of several frames and joins one frame's payloads into a single byte
 * array once all its packages have arrived. add stores a package and reports whether its frame is
 * complete. mix then assembles that frame and drops its packages along with stale ones.
 */
package com.dradalor.frame.dat;

import java.util.ArrayList;
import java.util.Iterator;

public class FrameList {

	private static final boolean DEBUG = false;

	public long m_lostFrame = 0;
	public int m_frameId = 0;
	public int m_RecivedID = 0;
	public ArrayList<FramePackage> m_list = new ArrayList<>();

	public boolean add(FramePackage pak) {
		if (pak == null) {
			return false;
		} else {
			m_list.add(pak);
			m_frameId = pak.frameId;
			m_RecivedID = pak.recivedId;

			return check(m_frameId);
		}
	}

	// check if a frame have got all packages
	public synchronized boolean check(int id) {
		// Counts every package with this frame id, duplicates included, and reports the frame
		// complete once the count reaches a matching package's packageMax.
		boolean result = false;
		int packId = 0;

		for (int i = 0; i < m_list.size(); i++) {
			FramePackage pak = m_list.get(i);
			if (pak.frameId == id) {
				packId++;
				if (pak.packageMax == packId) {
					result = true;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Returns null and keeps the list if the frame is incomplete. frameSize comes from the last
	 * matching package, and bytes are copied by packageId from 0 up, cut off at frameSize. For
	 * example, packages 0, 1 and 2 of 1000, 1000 and 500 bytes with frameSize 2500 give one
	 * 2500-byte array.
	 */
	public synchronized byte[] mix(int id) {
		byte[] data = null;
		boolean result = false;
		int packCount = 0;
		int frameSize = 0;
		int framePos = 0;

		for (int i = 0; i < m_list.size(); i++) {
			FramePackage pak = m_list.get(i);
			if (pak.frameId == id) {
				packCount++;
				frameSize = pak.frameSize;

				if (pak.packageMax == packCount) {
					result = true;
				}
			}
		}

		if (result) {
			long available = 0;
			for (int i = 0; i < m_list.size(); i++) {
				FramePackage pak = m_list.get(i);
				if (pak.frameId == id && pak.data != null) {
					available += pak.data.length;
				}
			}

			// When the payloads hold fewer bytes than frameSize, no frame is built, but the
			// packages are still dropped below.
			if (frameSize >= 0 && frameSize <= available) {
				data = new byte[frameSize];
				framePos = 0;

				for (int pid=0;pid<packCount;pid++) {
					for (int i = 0; i < m_list.size(); i++) {
						FramePackage pak = m_list.get(i);

						if (pak.frameId == id && pak.packageId == pid) {
							if (pak.data != null) {
								for (int p = 0; p < pak.data.length; p++) {
									if (framePos < data.length) {
										data[framePos++] = pak.data[p];
									} else {
										break;
									}
								}
							}
							break;
						}
					}
				}
			}

			// drop the mixed frame's packages and those of frames 3 or more behind
			for (int i = m_list.size(); i > 0; i--) {
				// Each pass removes at most one package and restarts the iterator, one pass for each
				// package; removal via m_list inside iteration is safe only because of the break.
				Iterator<FramePackage> it = m_list.iterator();
				while (it.hasNext()) {

					FramePackage pak = it.next();
					if (pak.frameId == id) {
						m_list.remove(pak);
						pak.release();
						break;
					} else if (id - pak.frameId >= 3) {
						m_list.remove(pak);
						pak.release();
						break;
					}
				}
			}
		}

		return data;
	}
}
