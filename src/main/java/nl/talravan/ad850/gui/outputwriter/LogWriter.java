/*
 * Writes waypoints as a binary log made of two record layouts, placed back to back in list order
 * with no header. The 8-byte delta record packs speed, seconds since the previous waypoint and the
 * ECEF differences from it. The 18-byte full record packs speed, week number, time of week and
 * absolute ECEF coordinates. The first waypoint and any waypoint with isLongFormat set get the
 * full record; every other waypoint gets a delta record.
 */
package nl.talravan.ad850.gui.outputwriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.swing.JOptionPane;

import nl.talravan.ad850.Waypoint;

/**
 * Write AD850 log file (logger binary file)
 * 
 */
public class LogWriter extends AbstractWaypointWriter {

	public static final long serialVersionUID = 20080302L;
	private static final WaypointWriterFileFilter[] fileFilters = { getFileFilter("log file", "log") };

	@Override
	public String getWriterName() {
		return "log";
	}

	@Override
	public void saveWaypoints(Vector<Waypoint> waypoints) {
		File outputFile = getOutputFile(fileFilters, false);
		if (outputFile == null) {
			return;
		}
		try {
			OutputStream out = new FileOutputStream(outputFile);
			Waypoint prevWpt = null;
			for (Waypoint wpt : waypoints) {
			
				// A delta needs a previous waypoint, so the first record is always full.
				if (!wpt.isLongFormat && prevWpt != null) {
					// Size = 8 bytes
					byte[] data = new byte[8];
					// Speed is kept to 10 bits: bits 8 and 9 go into the low bits of byte 0 beside
					// the 0x80 flag, and the low 8 bits go into byte 1, e.g. 700 (0x2BC) gives
					// 0x82 and 0xBC.
					data[0] = (byte)(0x80 | ((wpt.speed & 0x300) >> 8));
					data[1] = (byte)(wpt.speed & 0xFF);
					// Seconds are written high byte first in two bytes, so only the low 16 bits
					// survive.
					int timediff = (int)(wpt.utcDate.getTime() - prevWpt.utcDate.getTime())/1000;
					data[2] = (byte)(timediff >>> 8);
					data[3] = (byte)(timediff & 0xFF);
					int decef_x = wpt.ecef_x-prevWpt.ecef_x;
					// A negative difference is stored as 511 minus it, e.g. -3 becomes 514; the
					// same rule holds for y and z.
					if (decef_x < 0) {
						decef_x = 511-decef_x;
					}
					int decef_y = wpt.ecef_y-prevWpt.ecef_y;
					if (decef_y < 0) {
						decef_y = 511-decef_y;
					}
					int decef_z = wpt.ecef_z-prevWpt.ecef_z;
					if (decef_z < 0) {
						decef_z = 511-decef_z;
					}
					// Each difference takes 10 bits: x bits 2 to 9 fill byte 4 and bits 0 to 1 top
					// byte 5; y bits 0 to 5 fill the rest of byte 5 and bits 6 to 9 the high
					// nibble of byte 6; z bits 8 to 9 end byte 6 and bits 0 to 7 fill byte 7.
					data[4] = (byte)((decef_x >> 2) & 0xFF);
					data[5] = (byte)(((decef_x & 0x3) << 6) | (decef_y & 0x3F));
					data[6] = (byte)(((decef_y & 0x3C0) >> 2) | ((decef_z & 0x300) >> 8));
					data[7] = (byte)(decef_z & 0xFF);
					out.write(data);
				}
				else {
					// Size = 18 bytes
					byte[] data = new byte[18];
					data[0] = (byte)(0x40 | ((wpt.speed & 0x300) >> 8));
					data[1] = (byte)(wpt.speed & 0xFF);
					// Time of week is spread over three bytes: bits 0 to 3 in the high nibble of
					// byte 2, bits 12 to 19 in byte 4 and bits 4 to 11 in byte 5. Week number bits
					// 8 to 9 share byte 2 and bits 0 to 7 fill byte 3.
					data[2] = (byte)(((wpt.tow & 0x0F) << 4) | ((wpt.wno & 0x300) >> 8));
					data[3] = (byte)(wpt.wno & 0xFF);
					data[4] = (byte)((wpt.tow & 0xFF000) >> 12); 
					data[5] = (byte)((wpt.tow & 0xFF0) >> 4);
					// Each coordinate is written as bits 8 to 15, 0 to 7, 24 to 31, then 16 to 23,
					// so 0x12345678 becomes 56 78 12 34.
					data[6] = (byte)((wpt.ecef_x & 0xFF00) >> 8);
					data[7] = (byte)(wpt.ecef_x & 0xFF);
					data[8] = (byte)(wpt.ecef_x >>> 24);
					data[9] = (byte)((wpt.ecef_x & 0xFF0000) >> 16);
					data[10] = (byte)((wpt.ecef_y & 0xFF00) >> 8);
					data[11] = (byte)(wpt.ecef_y & 0xFF);
					data[12] = (byte)(wpt.ecef_y >>> 24);
					data[13] = (byte)((wpt.ecef_y & 0xFF0000) >> 16);
					data[14] = (byte)((wpt.ecef_z & 0xFF00) >> 8);
					data[15] = (byte)(wpt.ecef_z & 0xFF);
					data[16] = (byte)(wpt.ecef_z >>> 24);
					data[17] = (byte)((wpt.ecef_z & 0xFF0000) >> 16);
					out.write(data);
				}
				prevWpt = wpt;
			}
			out.close();
		} catch (FileNotFoundException ex) {
			// Both catch blocks show the same dialog naming the file.
			JOptionPane.showMessageDialog(this, "Error saving to '"+outputFile.getAbsolutePath()+"'", "Error saving file", JOptionPane.ERROR_MESSAGE);
		} catch (IOException ex) {
			JOptionPane.showMessageDialog(this, "Error saving to '"+outputFile.getAbsolutePath()+"'", "Error saving file", JOptionPane.ERROR_MESSAGE);
		}
	}

}
