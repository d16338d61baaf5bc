/*
 * Tests the link settings, starting from MainActivity on a free loopback port. SetupActivity is
 * opened through the settings menu. A bad port must keep the screen open, and a good address and
 * port must reconnect main and close it. Pressing Connect again must leave frames arriving, and a
 * new port must be taken. The tests also check that Disconnect frees the port, that the address is
 * saved on destroy and read on start, that destroy stops the threads it started, and that
 * reopening a UDPClientApi still receives.
 */
package com.evnoza.ivideoapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramSocket;
import java.util.HashSet;
import java.util.Set;

public class SetupActivityTest extends DeviceTestBase {

	private SetupActivity setup;

	private void open() {
		// Clicking the menu item records the intent instead of starting the activity, so the test
		// builds SetupActivity from that intent itself.
		shadowOf(main).clickMenuItem(R.id.action_settings);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(SetupActivity.class.getName(), intent.getComponent().getClassName());
		setup = Robolectric.buildActivity(SetupActivity.class, intent).setup().get();
	}

	private void connect(String addr, String port) {
		((EditText) setup.findViewById(R.id.edit_ip_addr)).setText(addr);
		((EditText) setup.findViewById(R.id.edit_ip_port)).setText(port);
		setup.findViewById(R.id.button_connect).performClick();
	}

	@Test
	public void connectReconnectsOnTheNewAddressAndPort() throws Exception {
		open();
		assertEquals("127.0.0.1", ((EditText) setup.findViewById(R.id.edit_ip_addr)).getText().toString());
		assertEquals(port + "", ((EditText) setup.findViewById(R.id.edit_ip_port)).getText().toString());
		// A port that is not a number is refused and the screen stays open.
		connect("127.0.0.1", "port");
		assertFalse(setup.isFinishing());

		// A valid address and port are taken by main, and the screen closes.
		connect("localhost", port + "");
		assertTrue(setup.isFinishing());
		assertEquals("localhost", main.m_ip_addr);
		assertEquals(port, main.m_ip_port);
		// each Connect on the same port, as a user presses it again, still gets the device's frames
		ImageView frames = main.findViewById(R.id.image_frames);
		for (int i = 1; i <= 5; i++) {
			if (i > 1) {
				open();
				// An empty port field leaves main on its current port, as checked after the loop.
				connect("127.0.0.1", "");
			}
			// Clearing the picture means only a frame received after this Connect can end the
			// wait.
			frames.setImageDrawable(null);
			frame(i, jpeg());
			waitFor(() -> frames.getDrawable() != null);
			assertNotNull("frame after connect " + i, frames.getDrawable());
		}
		assertEquals(port, main.m_ip_port);

		// The probe socket only finds a free port and closes at once.
		try (DatagramSocket probe = new DatagramSocket(0)) {
			port = probe.getLocalPort();
		}
		open();
		connect("127.0.0.1", port + "");
		assertEquals(port, main.m_ip_port);
	}

	@Test
	public void disconnectClosesTheLink() throws Exception {
		open();
		setup.findViewById(R.id.button_disconnect).performClick();
		assertTrue(setup.isFinishing());
		idle(100);
		// Binding the port works only if the app's socket has released it; otherwise this throws
		// and the test fails.
		new DatagramSocket(port).close();
	}

	@Test
	public void addressAndPortAreKeptWhenDestroyedAndReadAtStart() throws Exception {
		// Set straight on the field; only destroy saves it, as the next check shows.
		main.m_ip_addr = "localhost";
		controller.pause().stop().destroy();
		assertEquals("localhost", RuntimeEnvironment.getApplication()
				.getSharedPreferences("iVideoApp", Context.MODE_PRIVATE).getString("ip_addr", null));
		// Threads that existed before this start are not counted as the activity's.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		controller = Robolectric.buildActivity(EchoMain.class).setup();
		assertEquals("localhost", controller.get().m_ip_addr);
		assertEquals(port, controller.get().m_ip_port);
		// destroyed, it leaves none of the threads that it started running
		Set<Thread> started = new HashSet<>(Thread.getAllStackTraces().keySet());
		started.removeAll(before);
		controller.pause().stop().destroy();
		for (Thread thread : started) {
			// Each thread gets up to 1 s to end after destroy.
			thread.join(1000);
			assertFalse(thread.getName(), thread.isAlive());
		}
	}

	@Test
	public void openingTheClientAgainStillReceives() throws Exception {
		// Main lets go of the port so that a separate client can open it, with main still
		// receiving the events.
		main.netDisconnect();
		UDPClientApi client = new UDPClientApi();
		client.m_port = port;
		client.setOnNetEventListener(main);
		ImageView frames = main.findViewById(R.id.image_frames);
		for (int i = 1; i <= 10; i++) {
			// Open runs again on each pass with no Close between, and each pass must still receive
			// a frame.
			client.Open();
			frames.setImageDrawable(null);
			frame(i, jpeg());
			waitFor(() -> frames.getDrawable() != null);
			assertNotNull("frame after open " + i, frames.getDrawable());
		}
		client.Close();
	}
}
