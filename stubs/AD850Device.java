/*
 * Stand-in for the AD-850 GPS data logger: not part of the program. No device is at hand, so this
 * plain single-file program answers, on one end of a pseudo-terminal pair, what
 * nl.talravan.ad850.communicator.Communicator sends, worked out from that class.
 * Its log is the bytes of LOGFILE (the binary .log format), empty without one.
 *
 * Start: java stubs/AD850Device.java PORT [LOGFILE]
 */

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

public class AD850Device {
	private static final int SECTOR_SIZE = 4000;
	private static final int TOTAL_SECTORS = 256;

	private static byte[] log = new byte[0];
	// maxT, minT-1, maxD, minD, maxV, minV, in the order of the 0x18 request and the 0x94 status
	private static final int[] limits = new int[6];
	private static boolean loggingEnabled = false;
	private static OutputStream out;

	public static void main(String[] args) throws Exception {
		if (args.length > 1) {
			log = Files.readAllBytes(Paths.get(args[1]));
		}
		DataInputStream in = new DataInputStream(new FileInputStream(args[0]));
		out = new FileOutputStream(args[0]);
		System.out.println("AD-850 stand-in on " + args[0] + ", log of " + log.length + " bytes");

		int previous = -1;
		int beats = 0;
		long nextBeat = 0;
		while (true) {
			if (in.available() <= 0) {
				// like a GPS receiver, send a message of its own about once a second
				if (System.currentTimeMillis() >= nextBeat) {
					send(0xA8, new byte[] { (byte) beats++ });
					nextBeat = System.currentTimeMillis() + 1000;
				}
				Thread.sleep(10);
				continue;
			}
			int received = in.read();
			if (previous == 0xA0 && received == 0xA1) {
				byte[] body = new byte[in.readUnsignedShort()];
				in.readFully(body);
				int checksum = in.readUnsignedByte();
				in.readUnsignedByte(); // CR
				in.readUnsignedByte(); // LF
				if (body.length > 0 && xor(body) == checksum) {
					answer(body[0] & 0xFF, Arrays.copyOfRange(body, 1, body.length));
				}
				received = -1;
			}
			previous = received;
		}
	}

	private static void answer(int type, byte[] payload) throws IOException {
		if (type == 0x45) {
			// data unlock: identify as an AD-850
			send(0xD0, new byte[] { (byte) type });
		} else if (type == 0x17) {
			send(0x94, status());
		} else if (type == 0x18 && payload.length == 26) {
			for (int i = 0; i < limits.length; i++) {
				limits[i] = (payload[4 * i] & 0xFF) << 24 | (payload[4 * i + 1] & 0xFF) << 16
						| (payload[4 * i + 2] & 0xFF) << 8 | (payload[4 * i + 3] & 0xFF);
			}
			loggingEnabled = payload[24] == 0x01;
			send(0x83, new byte[] { (byte) type });
		} else if (type == 0x19) {
			log = new byte[0];
			send(0x83, new byte[] { (byte) type });
		} else if (type == 0x1B && payload.length == 1) {
			send(0x83, new byte[] { (byte) type });
			int start = Math.min(log.length, (payload[0] & 0xFF) * SECTOR_SIZE);
			byte[] sector = Arrays.copyOfRange(log, start, Math.min(log.length, start + SECTOR_SIZE));
			out.write(sector);
			out.write("END\0CHECKSUM=".getBytes("US-ASCII"));
			out.write(new byte[] { (byte) xor(sector), 0, 0, 0x0A, 0x0D, 0x00 });
			out.flush();
		} else {
			send(0x84, new byte[] { (byte) type });
		}
	}

	private static byte[] status() {
		int usedSectors = (log.length + SECTOR_SIZE - 1) / SECTOR_SIZE;
		int available = TOTAL_SECTORS - usedSectors;
		int activeSector = log.length / SECTOR_SIZE;
		int offset = log.length % SECTOR_SIZE;
		byte[] status = new byte[34];
		status[0] = (byte) offset;
		status[1] = (byte) ((activeSector & 0x0F) << 4 | (offset >> 8) & 0x0F);
		status[2] = (byte) (activeSector >> 4);
		status[3] = (byte) (activeSector >> 12);
		status[4] = (byte) available;
		status[5] = (byte) (available >> 8);
		status[6] = (byte) TOTAL_SECTORS;
		status[7] = (byte) (TOTAL_SECTORS >> 8);
		for (int i = 0; i < limits.length; i++) {
			for (int j = 0; j < 4; j++) {
				status[8 + 4 * i + j] = (byte) (limits[i] >> (8 * j));
			}
		}
		status[32] = (byte) (loggingEnabled ? 1 : 0);
		return status;
	}

	private static int xor(byte[] bytes) {
		int xor = 0;
		for (byte b : bytes) {
			xor ^= b & 0xFF;
		}
		return xor;
	}

	private static void send(int type, byte[] payload) throws IOException {
		byte[] frame = new byte[payload.length + 8];
		frame[0] = (byte) 0xA0;
		frame[1] = (byte) 0xA1;
		frame[2] = (byte) ((payload.length + 1) >> 8);
		frame[3] = (byte) (payload.length + 1);
		frame[4] = (byte) type;
		System.arraycopy(payload, 0, frame, 5, payload.length);
		frame[5 + payload.length] = (byte) (type ^ xor(payload));
		frame[6 + payload.length] = 0x0D;
		frame[7 + payload.length] = 0x0A;
		out.write(frame);
		out.flush();
	}
}
