package com.evnoza.ivideoapps;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;

import com.dradalor.frame.dat.NetCommand;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Runs MainActivity on 127.0.0.1 and a free port, plays the device's part by sending its packets
 * to the app's port, and reads what the app sends as it comes back to the app's own socket.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceTestBase {

	/** MainActivity that also keeps the commands it sent, as they come back to its socket */
	public static class EchoMain extends MainActivity {
		/**
		 * Packets are added on the receiving thread while the test thread iterates in sent().
		 */
		final List<byte[]> sent = new CopyOnWriteArrayList<>();

		@Override
		public void OnRecive(Object obj, InetAddress addr, byte[] array) {
			// Only packets of at least 20 bytes that begin with "HEAD" count as the app's own
			// commands; device packets built by device() begin with an int 0.
			if (array.length >= 20 && new String(array, 0, 4).equals("HEAD")) {
				sent.add(array);
			}
			super.OnRecive(obj, addr, array);
		}
	}

	int port;
	ActivityController<EchoMain> controller;
	EchoMain main;
	private DatagramSocket device;

	@Before
	public void startMain() throws Exception {
		// Binding port 0 yields a free port; the probe is closed so that the app can bind it.
		try (DatagramSocket probe = new DatagramSocket(0)) {
			port = probe.getLocalPort();
		}
		// Written before setup so that MainActivity reads this address and port when it starts.
		RuntimeEnvironment.getApplication().getSharedPreferences("iVideoApp", Context.MODE_PRIVATE).edit()
				.putString("ip_addr", "127.0.0.1").putInt("ip_port", port).commit();
		controller = Robolectric.buildActivity(EchoMain.class).setup();
		main = controller.get();
		device = new DatagramSocket();
	}

	@After
	public void stopMain() {
		// A test may already have destroyed the activity itself.
		if (!controller.get().isDestroyed()) {
			controller.pause().stop().destroy();
		}
		device.close();
	}

	/** runs the main looper, its clock going with the real one, until the condition holds, at most 10 s */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 1000 rounds of 10 ms cap the wait at about 10 s; it returns without failing when the
		// condition never holds, so callers assert afterwards.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		// One more idle runs whatever was posted just as the condition became true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** runs the main looper for about ms milliseconds */
	static void idle(int ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		waitFor(() -> System.currentTimeMillis() >= end);
	}

	/** the commands that the app sent, each as {command, id, parameters...} */
	List<int[]> sent(String cmd) {
		List<int[]> list = new ArrayList<>();
		for (byte[] b : main.sent) {
			ByteBuffer in = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
			// Little-endian; the int at offset 8 is the command code.
			if (in.getInt(8) == NetCommand.stringToCommand(cmd)) {
				// Ints from offset 8 to the end: a 24-byte packet gives (24 - 12) / 4 = 3 ints,
				// namely command, id and one parameter.
				int[] c = new int[(b.length - 12) / 4];
				for (int i = 0; i < c.length; i++) {
					c[i] = in.getInt(8 + 4 * i);
				}
				list.add(c);
			}
		}
		return list;
	}

	/** one device packet: the ten header numbers, then the payload */
	void device(int[] head, byte[] payload) throws Exception {
		// Ten header ints take 40 bytes before the payload.
		ByteBuffer b = ByteBuffer.allocate(40 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
		for (int v : head) {
			b.putInt(v);
		}
		b.put(payload);
		device.send(new DatagramPacket(b.array(), b.capacity(), InetAddress.getLoopbackAddress(), port));
	}

	/** a JPEG in packages of 1000 bytes */
	void frame(int frameId, byte[] jpeg) throws Exception {
		// Rounds up: a 2500-byte JPEG gives 3 packages, the last one 500 bytes long.
		int max = (jpeg.length + 999) / 1000;
		for (int i = 0; i < max; i++) {
			byte[] part = Arrays.copyOfRange(jpeg, i * 1000, Math.min(jpeg.length, i * 1000 + 1000));
			device(new int[] {0, frameId, jpeg.length, max, i, part.length, 0, 0, 0, 0}, part);
		}
	}

	/** a device packet that carries the device's own command and acknowledges a command id */
	void command(String cmd, int cmdId, int param, int ack) throws Exception {
		// Header fields 6 to 9 carry the acknowledged id, the command, its id and its parameter;
		// the payload of 4 bytes matches the length of 4 in field 5.
		device(new int[] {0, 0, 0, 0, 0, 4, ack, cmd == null ? 0 : NetCommand.stringToCommand(cmd), cmdId, param}, new byte[4]);
	}

	/** a packet from the device, so that the app holds it active */
	void heard() throws Exception {
		// Acknowledges id 0 and carries no command.
		command(null, 0, 0, 0);
		idle(300);
	}

	/** a 320x240 JPEG, red above and blue below */
	static byte[] jpeg() {
		Bitmap bm = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bm);
		c.drawColor(Color.BLUE);
		Paint p = new Paint();
		p.setColor(Color.RED);
		c.drawRect(0, 0, 320, 120, p);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}
}
