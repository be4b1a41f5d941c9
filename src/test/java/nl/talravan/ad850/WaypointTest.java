package nl.talravan.ad850;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.junit.Test;

public class WaypointTest {
	@Test
	public void ecefGivesLatitudeLongitudeAndAltitude() {
		// 52.37 N, 4.89 E, 10 m above the WGS84 ellipsoid, in whole metres
		Waypoint waypoint = new Waypoint(1500, 0, 3888238, 332656, 5028053, 0, true);
		// 0.00001 of a degree is about a metre, the rounding of whole-metre ECEF.
		assertEquals(52.37, waypoint.latitude, 0.00001);
		assertEquals(4.89, waypoint.longitude, 0.00001);
		assertEquals(10, waypoint.altitude, 1);
	}

	@Test
	public void weekAndTimeOfWeekGiveUtc() {
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Formatting in UTC keeps the default time zone from shifting the expected text.
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		// 1500 weeks after 1980-01-06, plus 300000 s, less the 14 leap seconds
		assertEquals("2008-10-08 11:19:46", utc.format(new Waypoint(1500, 300000, 0, 0, 6356752, 0, true).utcDate));
	}
}
