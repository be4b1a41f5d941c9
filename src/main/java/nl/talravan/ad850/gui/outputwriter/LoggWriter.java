/*
 * Writes waypoints as a space-separated text table: a header line, then one line per waypoint with
 * week number, time of week, UTC time and date, ECEF deltas, absolute ECEF, speed, and longitude,
 * latitude and altitude to four decimals. Every line ends with a bare carriage return, matching
 * the header.
 */
package nl.talravan.ad850.gui.outputwriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.JOptionPane;

import nl.talravan.ad850.Waypoint;

/**
 * 
 * Write ASCII log file (logger text file)
 * 
 */
public class LoggWriter extends AbstractWaypointWriter {

	public static final long serialVersionUID = 20080301L;
	private static final WaypointWriterFileFilter[] fileFilters = { getFileFilter("logg file", "logg") };
	
	/**
	 * Static, so all instances share one formatter; fields are unpadded, e.g. 09:05:03 prints as
	 * "9:5:3".
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("H:m:s M/d/yyyy");
	
	public LoggWriter() {
		// Each construction sets the UTC zone on the shared formatter again.
		sdf.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
	}

	@Override
	public String getWriterName() {
		return "logg";
	}

	@Override
	public void saveWaypoints(Vector<Waypoint> waypoints) {
		File outputFile = getOutputFile(fileFilters, false);
		if (outputFile == null) {
			return;
		}
		try {
			// Opening the file can throw FileNotFoundException, which the catch below reports in a
			// dialog.
			final PrintWriter out = new PrintWriter(outputFile);
			
			out.print("WNO TOW Time Date DECEF_X DECEF_Y DECEF_Z ECEF_X ECEF_Y ECEF_Z Speed Longitude Latitude Altitude\r");
			
			Waypoint prevWpt = null;
			for (Waypoint wpt : waypoints) {
				int decef_x = 0;
				int decef_y = 0;
				int decef_z = 0;
				// Deltas stay zero for the first waypoint and for long-format waypoints, the same
				// cases LogWriter writes as full records; other deltas are printed signed.
				if (prevWpt != null && !wpt.isLongFormat) {
					decef_x = wpt.ecef_x-prevWpt.ecef_x;
					decef_y = wpt.ecef_y-prevWpt.ecef_y;
					decef_z = wpt.ecef_z-prevWpt.ecef_z;
				}
				// Locale.ROOT keeps a dot as the decimal separator whatever the default locale.
				String longitude = String.format(Locale.ROOT, "%.4f", wpt.longitude);
				String latitude = String.format(Locale.ROOT, "%.4f", wpt.latitude);
				String altitude = String.format(Locale.ROOT, "%.4f", wpt.altitude);
				String time = sdf.format(wpt.utcDate);
				out.print(wpt.wno + " " + wpt.tow + " " + time + " " + 
						  decef_x + " " + decef_y + " " + decef_z + " " +
						  wpt.ecef_x + " " + wpt.ecef_y + " "+ wpt.ecef_z + " " +
						  wpt.speed + " " +
						  longitude + " " + latitude + " " + altitude + "\r");
				prevWpt = wpt;
			}
			out.close();
			
		} catch (FileNotFoundException ex) {
			JOptionPane.showMessageDialog(this, "Error saving to '"+outputFile.getAbsolutePath()+"'", "Error saving file", JOptionPane.ERROR_MESSAGE);
		}
	}

}
