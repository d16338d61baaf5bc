package com.evnoza.ivideoapps;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * UDP client that receives on its own thread and sends each datagram from a new short-lived thread
 * to m_port at the target address.
 */
public class UDPClientApi {

	private static final String TAG = "UDPClientApi";
	private static final boolean DEBUG = false;
	
	/**
	 * 128 KiB receive buffer; a datagram longer than this is cut to the buffer size.
	 */
	private static final int NET_BUFFER_SIZE = HalGlobal.NET_DATA_BUFFER_SIZE;
	
	public String m_addr = HalGlobal.NET_DEFAULT_SERVER_ADDR;
	public int m_port = HalGlobal.NET_DATA_DEFAULT_PORT;
	private DatagramSocket m_socket = null;
	private OnNetEventListener m_event = null;
	
	private byte [] m_arrayRead = new byte [NET_BUFFER_SIZE];
	private byte [] m_arrayWrite = null;
	private InetAddress m_addrWrite = null;
	
	private UDPClientThread m_threadRead = null;
	private UDPSendThread m_threadSend = null;

	/**
	 * 打开连接
	 */
	public synchronized void Open() {
		// Reopening closes the old socket and stops the old reader first, so two sockets never
		// contend for the same local port.
		if (m_socket != null && m_socket.isBound()) {
			m_socket.close();
			m_socket = null;
		}
		if (m_threadRead != null && m_threadRead.isAlive()) {
			m_threadRead.interrupt();
			m_threadRead = null;
		}
		try {
			// The socket binds locally to m_port, the same port used as the destination in sends,
			// with the address reusable, so a closed socket whose reader has not yet left receive()
			// does not hold the port; if binding fails no reader starts and sends do nothing.
			DatagramSocket socket = new DatagramSocket(null);
			socket.setReuseAddress(true);
			socket.bind(new InetSocketAddress(m_port));
			m_socket = socket;
		} catch (SocketException e) {
			return;
		}
		
		m_threadRead = new UDPClientThread();
		m_threadRead.m_this = this;
		m_threadRead.start();
	}

	/**
	 * 断开连接
	 */
	public synchronized void Close() {
		// Listeners are told of the disconnect before the socket is closed.
		if (m_event != null) {
			m_event.OnDisconnect(this);
		}

		if (m_threadRead != null) {
			if (m_threadRead.isAlive()) {
				m_threadRead.interrupt();
			}
			m_threadRead = null;
		}
		if (m_socket != null) {
			m_socket.close();
			m_socket = null;
		}
	}

	/**
	 * 设置网络事件监听器
	 * @param e
	 */
	public void setOnNetEventListener(OnNetEventListener e) {
		m_event = e;
	}
	
	/**
	 * 发送数据
	 * @param addr
	 * @param array
	 */
	public synchronized void Send(InetAddress addr, byte [] array) {
		m_addrWrite = addr;
		// The array is cloned so later changes by the caller do not alter the queued datagram.
		m_arrayWrite = array.clone();
		UDPSendThread thread = new UDPSendThread();
		thread.start();
	}

	/**
	 * 发送数据
	 * @param array
	 */
	public void Send(byte [] array) {
		
		// an address that cannot be resolved sends nothing rather than to the previous address
		m_addrWrite = null;
		if (m_addr != null) {
			try {
				m_addrWrite = InetAddress.getByName(m_addr);
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			Log.e(TAG, "m_addr is null");
		}
		
		// Each send thread keeps the datagram and address that it was made with.
		m_arrayWrite = array.clone();
		if (m_threadSend != null) {
			if (m_threadSend.isAlive()) {
				m_threadSend.interrupt();
			}
			m_threadSend = null;
		}
		
		m_threadSend = new UDPSendThread();
		// Any previous send thread is interrupted and replaced, so only the newest one is tracked.
		m_threadSend.setName("发送线程");
		m_threadSend.start();
	}

	/**
	 * 调试作用，显示出完整的数据传输包
	 * @param array
	 */
	private void dump(byte [] array) {
		String s = "";
		for (int i=0; i<array.length; i++) {
			// Prints 16 bytes per line; for example, 20 bytes give one full line and then a line
			// of 4.
			s += String.format("%02x,", array[i]);
			if (i%16 == 15) {
				System.err.println(s);
				s = "";
			}
		}
		System.err.println(s);
	}
	
	/**
	 * 析构
	 * 
	 * @throws Throwable
	 */
	@Override
	protected void finalize() throws Throwable {
		Close();
		super.finalize();
	}

	
	public class UDPSendThread extends Thread {
		private byte [] m_array = m_arrayWrite;
		private InetAddress m_address = m_addrWrite;

		@Override
		public void run() {
			if (m_array == null) {
				return;
			}
			if (m_address == null) {
				return;
			}
			DatagramPacket packet = new DatagramPacket(
				m_array, 
				m_array.length, 
				m_address,
				m_port);
			if (m_socket != null) {
				try {
					m_socket.send(packet);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public class UDPClientThread extends Thread {

		private UDPClientApi m_this = null;
		// the socket that this reader was started on; a reopen replaces the shared one
		private DatagramSocket m_socket = UDPClientApi.this.m_socket;
		
		/**
		 * 构造
		 */
		public UDPClientThread() {
			
		}

		@Override
		public void run() {

			DatagramPacket dPacket = new DatagramPacket(
					m_arrayRead, NET_BUFFER_SIZE );
			
			while (!this.isInterrupted()) {
				if (m_socket == null) {
					break;
				}
				if (m_socket.isClosed()) {
					break;
				}
				try {
					// Blocks until a datagram arrives; interrupt() alone does not end the wait,
					// but closing the socket makes receive throw and ends the loop.
					m_socket.receive(dPacket);
					if (dPacket.getLength() <= 0) {
						continue;
					}
					int len = dPacket.getLength();
					// The received bytes are copied out because m_arrayRead is reused for the next
					// datagram.
					byte [] array = new byte [len];
					for (int i=0; i<len && i<m_arrayRead.length; i++) {
						array[i] = m_arrayRead[i];
					}

					if (m_event != null) {
						m_event.OnRecive(this.m_this, dPacket.getAddress(), array);
					}
				} catch (IOException e) {
					break;
				}
			}
			// On exit the reader closes its own socket, which also stops later sends on it.
			if (m_socket != null) {
				m_socket.close();
				m_socket = null;
			}
		}
	}
	
}
