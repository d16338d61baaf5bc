/*
 * Tests the Wi-Fi setup screen, which is opened from the main activity's setup button. ok() fills
 * the four fields, presses OK and returns the newest dialog's message. Bad input must show its
 * dialog and send no WIFI command. Good input must send a WIFI packet with the expected payload.
 * ERRO answers that carry the packet's command id then either show a warning or close the screen.
 */
package com.evnoza.ivideoapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.dradalor.frame.dat.NetCommand;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

public class WifiActivityTest extends DeviceTestBase {

	private WifiActivity wifi;

	private void open() {
		main.findViewById(R.id.button_setup).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(WifiActivity.class.getName(), intent.getComponent().getClassName());
		wifi = Robolectric.buildActivity(WifiActivity.class, intent).setup().get();
	}

	/** fills the screen, presses OK and gives the dialog's message, or null */
	private String ok(String ssid, String old, String pwd, String repeat) {
		// Clearing the last dialog makes a null result mean this click showed none.
		ShadowAlertDialog.reset();
		((EditText) wifi.findViewById(R.id.edit_ssid_name)).setText(ssid);
		((EditText) wifi.findViewById(R.id.edit_old_pwd)).setText(old);
		((EditText) wifi.findViewById(R.id.edit_new_pwd)).setText(pwd);
		((EditText) wifi.findViewById(R.id.edit_rep_pwd)).setText(repeat);
		wifi.findViewById(R.id.button_ok).performClick();
		return ShadowAlertDialog.getLatestAlertDialog() == null ? null
				: shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void badInputShowsItsDialogAndSendsNothing() throws Exception {
		open();
		// Here "abc" has 3 letters and the alphabet 26, both outside 4 to 25; below, "1234" (4)
		// and "543210" (6) miss the 5 required.
		assertEquals("The SSID must be 4 to 25 characters.", ok("abc", "12345", "54321", "54321"));
		assertEquals("The SSID must be 4 to 25 characters.", ok("abcdefghijklmnopqrstuvwxyz", "12345", "54321", "54321"));
		assertEquals("A password must be 5 characters.", ok("home", "1234", "54321", "54321"));
		assertEquals("A password must be 5 characters.", ok("home", "12345", "543210", "543210"));
		assertEquals("The repeated password differs from the new one.", ok("home", "12345", "54321", "54320"));
		idle(300);
		assertTrue(sent("WIFI").isEmpty());
	}

	@Test
	public void goodInputSendsWifiAndTheDeviceAnswerClosesOrWarns() throws Exception {
		open();
		assertEquals(null, ok("home", "12345", "54321", "54321"));
		waitFor(() -> !sent("WIFI").isEmpty());
		// Picks the first sent packet whose bytes 8 to 11 read "WIFI".
		byte[] b = main.sent.stream().filter(p -> new String(p, 8, 4).equals("WIFI")).findFirst().get();
		// After byte 16, each value has a length byte: SSID "home" (4), new "54321" (5), old
		// "12345" (5), then three zero bytes.
		assertArrayEquals(new byte[] {4, 'h', 'o', 'm', 'e', 5, '5', '4', '3', '2', '1', 5, '1', '2', '3', '4', '5', 0, 0, 0},
				Arrays.copyOfRange(b, 16, b.length - 4));
		// Byte 1 of the WIFI packet is the command id that the answers below must carry.
		int id = sent("WIFI").get(0)[1];

		// This ERRO answer must warn of a wrong password and leave the screen open.
		command("ERRO", 1, 1, id);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Wrong password.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(wifi.isFinishing());
		// an answer with no payload
		device(new int[] {0, 0, 0, 0, 0, 0, id, NetCommand.stringToCommand("ERRO"), 2, 1}, new byte[0]);
		// The answer with no payload must change nothing. This later ERRO answer closes the
		// screen.
		command("ERRO", 3, 0, id);
		waitFor(wifi::isFinishing);
		assertTrue(wifi.isFinishing());
	}

	@Test
	public void cancelCloses() {
		open();
		// Cancel finishes the screen without any input.
		wifi.findViewById(R.id.button_cancel).performClick();
		assertTrue(wifi.isFinishing());
	}
}
