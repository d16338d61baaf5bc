/*
 * Stand-in for the Wi-Fi camera device (the device itself is not rebuilt). It speaks the app's UDP
 * protocol on port P: it prints each command that it takes, with its parameters, and acknowledges
 * it; after CLEN it sends a numbered test pattern as JPEG frames, about 10 a second in packages of
 * 4 KiB, to the address that the CLEN came from, until STOP; WIFI with the right old password sets
 * the new SSID and password and answers ERRO 0, else ERRO 1. A line PLAY, PAUS or PHOT on standard
 * input sends that command to the app, as the device's buttons do.
 * Run by run.sh beside it: java stubs/device/Device.java [port] [ssid] [password]
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import javax.imageio.ImageIO;

public class Device {
	static final int PACKAGE = 4096;

	static DatagramSocket socket;
	static volatile SocketAddress app;
	static volatile boolean streaming;
	/** the last command taken, and the device's own newest command */
	static volatile int acked, ackedCommand, command, commandId, param;
	static String ssid, password;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
		ssid = args.length > 1 ? args[1] : "iVideo";
		password = args.length > 2 ? args[2] : "12345";
		socket = new DatagramSocket(port);
		System.out.println("device: port " + port + ", SSID " + ssid + ", password " + password);
		daemon(Device::buttons);
		daemon(Device::frames);
		byte[] buf = new byte[2048];
		while (true) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			socket.receive(p);
			take(p);
		}
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	static int word(String s) {
		return ByteBuffer.wrap(s.getBytes(StandardCharsets.US_ASCII)).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	static String name(int cmd) {
		return new String(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(cmd).array(), StandardCharsets.US_ASCII);
	}

	/** "HEAD", parameter length, command, command id, parameters, checksum */
	static synchronized void take(DatagramPacket p) throws Exception {
		ByteBuffer b = ByteBuffer.wrap(p.getData(), 0, p.getLength()).order(ByteOrder.LITTLE_ENDIAN);
		if (p.getLength() < 20 || b.getInt(0) != word("HEAD") || b.getInt(4) < 0 || 20 + b.getInt(4) > p.getLength()) {
			return;
		}
		int cmd = b.getInt(8), id = b.getInt(12);
		app = p.getSocketAddress();
		if (id != acked || cmd != ackedCommand) {
			acked = id;
			ackedCommand = cmd;
			String line = name(cmd) + " " + id;
			switch (name(cmd)) {
			case "CLEN":
				streaming = true;
				line += " phone " + InetAddress.getByAddress(new byte[] {b.get(19), b.get(18), b.get(17), b.get(16)}).getHostAddress();
				break;
			case "STOP":
				streaming = false;
				break;
			case "ZOOM":
			case "INVE":
				line += " " + b.getInt(16);
				break;
			case "WIFI":
				int pos = 16;
				String[] s = new String[3];
				for (int i = 0; i < 3; i++) {
					int len = b.get(pos) & 0xFF;
					s[i] = new String(p.getData(), pos + 1, len, StandardCharsets.US_ASCII);
					pos += 1 + len;
				}
				boolean ok = s[2].equals(password);
				if (ok) {
					ssid = s[0];
					password = s[1];
				}
				line += " ssid " + s[0] + ", new " + s[1] + ", old " + s[2] + ": ERRO " + (ok ? 0 : 1);
				own("ERRO", ok ? 0 : 1);
				break;
			}
			System.out.println(line);
		}
		status();
	}

	/** the device's own command, carried by every packet from now on */
	static synchronized void own(String cmd, int parameter) {
		command = word(cmd);
		param = parameter;
		commandId++;
	}

	/** a packet with no frame, that acknowledges and carries the device's command */
	static void status() throws Exception {
		send(0, 0, 0, 0, new byte[4], 0, 4);
	}

	static void send(int frameId, int frameSize, int packageMax, int packageId, byte[] data, int from, int len) throws Exception {
		SocketAddress to = app;
		if (to == null) {
			return;
		}
		ByteBuffer b = ByteBuffer.allocate(40 + len + 3 & ~3).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(0).putInt(frameId).putInt(frameSize).putInt(packageMax).putInt(packageId).putInt(len)
				.putInt(acked).putInt(command).putInt(commandId).putInt(param).put(data, from, len);
		int checksum = 0;
		for (int i = 4; i < b.capacity(); i += 4) {
			checksum ^= b.getInt(i);
		}
		b.putInt(0, checksum);
		socket.send(new DatagramPacket(b.array(), 40 + len, to));
	}

	static void buttons() {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
			for (String line; (line = in.readLine()) != null;) {
				line = line.trim().toUpperCase();
				if (line.equals("PLAY") || line.equals("PAUS") || line.equals("PHOT")) {
					own(line, 0);
					System.out.println("button " + line + " " + commandId + (app == null ? ": no app yet" : ""));
					status();
				} else if (!line.isEmpty()) {
					System.out.println("buttons: PLAY, PAUS, PHOT");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static void frames() {
		BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		Color[] bars = {Color.WHITE, Color.YELLOW, Color.CYAN, Color.GREEN, Color.MAGENTA, Color.RED, Color.BLUE, Color.BLACK};
		for (int frameId = 1;; ) {
			try {
				Thread.sleep(100);
				if (!streaming) {
					continue;
				}
				Graphics2D g = image.createGraphics();
				for (int i = 0; i < bars.length; i++) {
					g.setColor(bars[i]);
					g.fillRect(i * 80, 0, 80, 480);
				}
				g.setColor(Color.DARK_GRAY);
				g.fillRect(frameId * 8 % 640, 400, 40, 80);
				g.fillRect(170, 180, 300, 100);
				g.setColor(Color.WHITE);
				g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 64));
				g.drawString(String.valueOf(frameId), 190, 255);
				g.dispose();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(image, "jpg", out);
				byte[] jpeg = out.toByteArray();
				int max = (jpeg.length + PACKAGE - 1) / PACKAGE;
				for (int i = 0; i < max; i++) {
					send(frameId, jpeg.length, max, i, jpeg, i * PACKAGE, Math.min(PACKAGE, jpeg.length - i * PACKAGE));
				}
				frameId++;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
