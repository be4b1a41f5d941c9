package nl.talravan.ad850;

import java.io.ByteArrayOutputStream;

/**
 * Builds the records of the AD-850's binary log for the tests, from known values.
 */
public class LogRecords {
	/** The 18-byte full record. */
	public static byte[] full(int speed, int wno, int tow, int x, int y, int z) {
		// The first byte's 0x40 marks a full record. WNO is 10 bits and TOW 20 bits. For WNO 1500
		// and TOW 300000, bytes 2 to 5 are 0x01 0xDC 0x49 0x3E.
		byte[] record = { (byte) (0x40 | speed >> 8), (byte) speed, (byte) ((tow & 0x0F) << 4 | (wno & 0x300) >> 8),
				(byte) wno, (byte) (tow >> 12), (byte) (tow >> 4), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		int[] ecef = { x, y, z };
		for (int i = 0; i < 3; i++) {
			// Each ECEF coordinate takes 4 bytes: bits 8-15, 0-7, 24-31, then 16-23.
			record[6 + 4 * i] = (byte) (ecef[i] >> 8);
			record[7 + 4 * i] = (byte) ecef[i];
			record[8 + 4 * i] = (byte) (ecef[i] >> 24);
			record[9 + 4 * i] = (byte) (ecef[i] >> 16);
		}
		return record;
	}

	/** The 8-byte half record: seconds and ECEF deltas since the previous record, a delta in 10 bits (sign and one's complement). */
	public static byte[] half(int speed, int seconds, int dx, int dy, int dz) {
		int x = tenBits(dx), y = tenBits(dy), z = tenBits(dz);
		// The first byte's 0x80 marks a half record. Three 10-bit deltas are packed into bytes 4
		// to 7; bits 2-3 of byte 6 stay 0.
		return new byte[] { (byte) (0x80 | speed >> 8), (byte) speed, (byte) (seconds >> 8), (byte) seconds,
				(byte) (x >> 2), (byte) ((x & 0x3) << 6 | y & 0x3F), (byte) ((y & 0x3C0) >> 2 | (z & 0x300) >> 8), (byte) z };
	}

	private static int tenBits(int delta) {
		// A negative delta becomes the sign bit plus |delta|-1, so -2 gives 0x201. Only -512 to
		// 511 fit in 10 bits.
		return delta < 0 ? 0x200 | ~delta : delta;
	}

	public static byte[] join(byte[]... records) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] record : records) {
			out.write(record, 0, record.length);
		}
		return out.toByteArray();
	}
}
