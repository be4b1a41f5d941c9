package nl.talravan.ad850;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Contains a waypoint and converts it to a UTC datetime and latitude and
 * longitude.
 * <br />
 * Also used to compare waypoints to see whether they're older or newer than each other.
 *
 */
public class Waypoint implements Comparable<Waypoint> {
	/**
	 * Positions are fixed at construction. Only utcDate decides ordering, equality and hash.
	 */
	public final int wno;
	public final int tow;
	public final int ecef_x;
	public final int ecef_y;
	public final int ecef_z;
	public final double longitude;
	public final double latitude;
	public final double altitude;
	public final int speed;
	public final Date utcDate;
	public final boolean isLongFormat;
	
	/**
	 * Ellipsoid axes in metres (WGS-84). The squared values and both eccentricities below are
	 * computed once from them.
	 */
	private static final double semiMajorAxis = 6378137;
	private static final double semiMinorAxis = 6356752.3142;

	private static final double semiMajorAxisSquared = semiMajorAxis * semiMajorAxis;
	private static final double semiMinorAxisSquared = semiMinorAxis * semiMinorAxis;
	private static final double eccentricitySquared = (semiMajorAxisSquared - semiMinorAxisSquared) / semiMajorAxisSquared;
	private static final double secondEccentricitySquared = (semiMajorAxisSquared - semiMinorAxisSquared) / semiMinorAxisSquared;

	private static final double AD_C = 1.0026;
	
	public static final int leapSecondsSince1980 = 14;

	private final static Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("Etc/UTC"));
	
	public Waypoint(int wno, int tow, int ecef_x, int ecef_y, int ecef_z, int speed, boolean isLongFormat) {
		this.wno = wno;
		this.tow = tow;
		this.ecef_x = ecef_x;
		this.ecef_y = ecef_y;
		this.ecef_z = ecef_z;
		this.speed = speed;
		this.isLongFormat = isLongFormat;
		
		// Convert the ECEF coordinates to longitude, latitude and altitude
		final double x = ecef_x;
		final double y = ecef_y;
		final double z = ecef_z;

		// Calculate longitude
		longitude = Math.toDegrees(Math.atan2(y, x));
		
		// Get temporary s value, p value and angle B0
		{
			final double p0Squared = (x * x) + (y * y);
			final double p0 = Math.sqrt(p0Squared);
			
			// The first angle estimate B0 is refined once into B1; there is no iteration.
			final double t0 = z * AD_C;
			final double s0 = Math.sqrt((t0 * t0) + p0Squared);
			final double sinB0 = t0 / s0;
			final double cosB0 = p0 / s0;
			final double sin3B0 = sinB0 * sinB0 * sinB0;
			
			// Get temporary s value, p value and angle B1
			final double t1 = z + secondEccentricitySquared * semiMinorAxis * sin3B0;
			final double p1 = p0 - semiMajorAxis * eccentricitySquared * (cosB0 * cosB0 * cosB0);
			final double s1 = Math.sqrt((t1 * t1) + (p1 * p1));
			final double sinB1 = t1 / s1;
			final double cosB1 = p1 / s1;

			// Calculate latitude
			latitude = Math.toDegrees(Math.atan(sinB1 / cosB1));
			
			// Calculate altitude
			final double N1 = semiMajorAxis / Math.sqrt(1 - (eccentricitySquared * sinB1 * sinB1));
			// Height in metres relative to the ellipsoid.
			altitude = p0 * cosB1 + (z + eccentricitySquared * N1 * sinB1) * sinB1 - N1;
		}
		
		// Create UTC Date
		utcCalendar.set(1980, 0, 6, 0, 0, 0);
		utcCalendar.add(Calendar.WEEK_OF_YEAR, wno);
		// Leap seconds turn device time into UTC. Example: wno 1, tow 100 gives epoch + 7 days +
		// 86 s.
		utcCalendar.add(Calendar.SECOND, tow - leapSecondsSince1980);
		utcDate = utcCalendar.getTime();
	}
	
	/**
	 * Two waypoints at the same instant compare as 0 and are equal even if their positions differ.
	 */
	public int compareTo(Waypoint o) {
		if (utcDate.before(o.utcDate))
			return -1;
		else if (utcDate.after(o.utcDate))
			return 1;
		else
			return 0;
	}

	public boolean equals(Object other) {
		if (other != null && other instanceof Waypoint) {
			Waypoint o = (Waypoint)other;
			return utcDate.equals(o.utcDate);
		} else {
			return false;
		}
	}

	public int hashCode() {
		return utcDate.hashCode();
	}

}
