/*
 * Runs a Communicator against the AD850Device program, which talks on one end of a socat
 * pseudo-terminal pair while the Communicator opens the other end. Class setup writes a two-sector
 * log and starts two extra ports that must be refused. Each test starts a fresh pair and device,
 * connects, and waits for AVAILABLE; teardown disconnects before ending both processes. Connect
 * results arrive on results and listener events on events, and await takes events in order until
 * it reaches the one it wants.
 */
package nl.talravan.ad850.communicator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import nl.talravan.ad850.LogRecords;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives a Communicator as AD850Frame does, against the stand-in stubs/AD850Device.java behind a socat pseudo-terminal pair.
 */
public class CommunicatorTest {
	@ClassRule
	public static final TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Static because writeLogAndStartOtherPorts sets them once for every test; logBytes is the
	 * exact log the device serves, which whole-log comparisons are checked against.
	 */
	private static File port, devicePort, silentPort, otherDevicePort, log;
	private static byte[] logBytes;
	private static Process silentPair, otherDevice;

	private Process pair, device;
	private final Communicator communicator = new Communicator();
	private final BlockingQueue<Integer> results = new LinkedBlockingQueue<>();
	private final BlockingQueue<CommunicatorEvent> events = new LinkedBlockingQueue<>();

	@BeforeClass
	public static void writeLogAndStartOtherPorts() throws Exception {
		// 4818 bytes: a full sector of 4000 and one of 818
		byte[][] records = new byte[601][];
		// One full record of 18 bytes and 600 half records of 8 bytes make 18 + 4800 = 4818 bytes,
		// which at 4000 bytes a sector become sector 0 (4000 bytes) and sector 1 (818 bytes).
		records[0] = LogRecords.full(12, 1500, 300000, 3888238, 332656, 5028053);
		for (int i = 1; i < records.length; i++) {
			records[i] = LogRecords.half(12, 5, 3, -2, 1);
		}
		logBytes = LogRecords.join(records);
		// Byte 3999 lies inside a half record; this changed array is what the device serves and
		// what dataLogArrivesWholeAcrossSectors expects back, so the byte at the seam must survive
		// the join.
		logBytes[3999] = 'E'; // the first full sector ends in 'E', just before its trailer "END"
		log = new File(folder.getRoot(), "track.log");
		Files.write(log.toPath(), logBytes);

		port = new File(folder.getRoot(), "ttyAD850");
		devicePort = new File(folder.getRoot(), "ttyAD850dev");
		silentPort = new File(folder.getRoot(), "ttySilent");
		otherDevicePort = new File(folder.getRoot(), "ttyOtherDevice");
		// nobody reads the other end of this pair
		silentPair = socat("pty,raw,echo=0,link=" + new File(folder.getRoot(), "ttySilentOther"), silentPort);
		// a device that talks, but is not an AD-850
		otherDevice = socat("SYSTEM:while true; do echo GPGGA; sleep 1; done", otherDevicePort);
		// Names the three link paths, colon-separated, as the serial ports the RXTX library
		// offers; devicePort is not listed because only the device program opens it.
		System.setProperty("gnu.io.rxtx.SerialPorts", port + ":" + silentPort + ":" + otherDevicePort);
	}

	@AfterClass
	public static void endOtherPorts() throws Exception {
		for (Process process : new Process[] { silentPair, otherDevice }) {
			process.destroy();
			process.waitFor();
		}
	}

	@Before
	public void startDeviceAndConnect() throws Exception {
		// The first pseudo-terminal, at devicePort, is where the device program reads and writes;
		// the second, at port, is the one the Communicator connects to.
		pair = socat("pty,raw,echo=0,link=" + devicePort, port);
		String java = System.getProperty("java.home") + "/bin/java";
		device = new ProcessBuilder(java, "stubs/AD850Device.java", devicePort.getPath(), log.getPath())
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// the stand-in says one line when it has opened its port
		assertNotNull(new BufferedReader(new InputStreamReader(device.getInputStream())).readLine());

		communicator.addCommunicatorListener(events::add);
		connect(port.getPath(), ConnectResultListener.INITIAL_CONNECT);
		await(CommunicatorEvent.AVAILABLE);
	}

	@After
	public void disconnectAndEndDevice() throws Exception {
		// Disconnects and waits for DISCONNECTED while the device still runs, then ends the device
		// and socat and waits for both, so they have exited before the next setup reuses the same
		// link names.
		communicator.disconnect();
		await(CommunicatorEvent.DISCONNECTED);
		device.destroy();
		device.waitFor();
		pair.destroy();
		pair.waitFor();
	}

	@Test
	public void connectAndDisconnect() throws Exception {
		communicator.disconnect();
		await(CommunicatorEvent.DISCONNECTED);

		// silentPort is never answered, while otherDevicePort streams GPGGA lines, so the two
		// failures are told apart by silence versus data that is not an AD-850 reply.
		connectFails(silentPort, ConnectResultListener.NO_DATA_RECEIVED);
		connectFails(otherDevicePort, ConnectResultListener.NO_AD850_CONNECTED);
		connect(new File(folder.getRoot(), "none").getPath(), ConnectResultListener.PORT_NOT_FOUND);

		connect(port.getPath(), ConnectResultListener.INITIAL_CONNECT);
		await(CommunicatorEvent.AVAILABLE);
	}

	@Test
	public void deviceStatusCarriesTheSectorFigures() throws Exception {
		communicator.requestCurrentConfiguration();
		// For 4818 bytes the device reports 256 sectors, (4818 + 3999) / 4000 = 2 used and so 254
		// available, active sector 4818 / 4000 = 1 and offset 4818 % 4000 = 818.
		Communicator.Configuration status = (Communicator.Configuration) await(CommunicatorEvent.CONFIGURATION_STATUS).data;
		assertEquals(256, status.totalSectors);
		assertEquals(254, status.availableSectors);
		assertEquals(1, status.activeSector);
		assertEquals(818, status.activeSectorOffset);
	}

	@Test
	public void setConfigurationShowsInTheNextStatus() throws Exception {
		// The assertions match the arguments as minT, maxT, minV, maxV, minD, maxD and enabled;
		// the device stores what the 0x18 request carried and returns it in its 0x94 status, so
		// each value must survive both encodings.
		communicator.requestConfigurationChange(new Communicator.Configuration(60, 3600, 2, 5, 10, 20, true));
		await(CommunicatorEvent.CONFIGURATION_HAS_BEEN_SET);
		communicator.requestCurrentConfiguration();
		Communicator.Configuration status = (Communicator.Configuration) await(CommunicatorEvent.CONFIGURATION_STATUS).data;
		assertEquals(60, status.minT);
		assertEquals(3600, status.maxT);
		assertEquals(2, status.minV);
		assertEquals(5, status.maxV);
		assertEquals(10, status.minD);
		assertEquals(20, status.maxD);
		assertTrue(status.enabled);
	}

	@Test
	public void clearLogEmptiesTheDevice() throws Exception {
		communicator.clearLog();
		await(CommunicatorEvent.LOG_CLEARED);
		communicator.requestDataLog();
		assertEquals(0, ((byte[]) await(CommunicatorEvent.LOGDATA_RECEIVED).data).length);
	}

	@Test
	public void dataLogArrivesWholeAcrossSectors() throws Exception {
		communicator.requestDataLog();
		assertArrayEquals(logBytes, (byte[]) await(CommunicatorEvent.LOGDATA_RECEIVED).data);
	}

	@Test
	public void requestThatTimesOutOrIsRefusedLeavesTheCommunicatorFree() throws Exception {
		// pkill sends SIGSTOP, so the device answers nothing until the finally block sends
		// SIGCONT, even after a failed assertion.
		signalDevice("-STOP");
		try {
			communicator.requestCurrentConfiguration();
			await(CommunicatorEvent.BUSY);
			await(CommunicatorEvent.BUSY); // sent again after its first timeout
			await(CommunicatorEvent.REQUEST_TIMED_OUT);
			await(CommunicatorEvent.AVAILABLE);
			communicator.requestCurrentConfiguration();
			await(CommunicatorEvent.BUSY);

			// from the device end: a frame of no length, one of a message type alone, then an error for the request
			int[] frames = { 0xa0, 0xa1, 0, 0, 0, 0x0d, 0x0a, 0xa0, 0xa1, 0, 1, 0xa8, 0xa8, 0x0d, 0x0a,
					0xa0, 0xa1, 0, 2, 0x84, 0x17, 0x84 ^ 0x17, 0x0d, 0x0a };
			// While the device is stopped, the test writes these frames into devicePort itself: a
			// zero-length body with checksum 0, a lone 0xA8 body with checksum 0xA8, and a body
			// 0x84 0x17 with checksum 0x84 ^ 0x17 = 0x93, the reply the device gives to a type it
			// refuses.
			byte[] bytes = new byte[frames.length];
			for (int i = 0; i < frames.length; i++) {
				bytes[i] = (byte) frames[i];
			}
			Files.write(devicePort.toPath(), bytes);
			// Only the third frame names 0x17, the request the device answers with its status, so
			// REQUEST_FAILED is expected after the first two frames are passed over.
			await(CommunicatorEvent.REQUEST_FAILED);
			await(CommunicatorEvent.AVAILABLE);
			communicator.requestCurrentConfiguration();
			await(CommunicatorEvent.BUSY);
		} finally {
			signalDevice("-CONT");
		}
	}

	private void connect(String name, int expected) throws InterruptedException {
		communicator.connect(name, results::add);
		assertEquals(Integer.valueOf(expected), results.poll(30, TimeUnit.SECONDS));
	}

	/** The port opens, then the connection is refused and closed. */
	private void connectFails(File failingPort, int error) throws InterruptedException {
		connect(failingPort.getPath(), ConnectResultListener.INITIAL_CONNECT);
		assertEquals(Integer.valueOf(error), results.poll(30, TimeUnit.SECONDS));
		await(CommunicatorEvent.DISCONNECTED);
	}

	private static void signalDevice(String signal) throws Exception {
		// The -f flag matches the full command line, which holds "AD850Device.java" followed by
		// this test's devicePort, so only the device started in setup gets the signal.
		new ProcessBuilder("pkill", signal, "-f", "AD850Device.java " + devicePort).start().waitFor();
	}

	/** Waits up to 30 s for an event of this type, passing over others. */
	private CommunicatorEvent await(int type) throws InterruptedException {
		// One deadline covers every poll; an event of another type is taken off the queue and
		// dropped, so each event can be awaited only once, and only in arrival order.
		long end = System.currentTimeMillis() + 30000;
		CommunicatorEvent event;
		while ((event = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
			if (event.eventType == type) {
				return event;
			}
		}
		throw new AssertionError("no event " + type + " within 30 s");
	}

	/** Joins the address to a new pseudo-terminal linked as port, which socat makes last. */
	private static Process socat(String address, File port) throws IOException, InterruptedException {
		// Checks every 50 ms, up to 200 times (10 s), for the link file, and returns the process
		// whether or not the link appeared.
		Process socat = new ProcessBuilder("socat", address, "pty,raw,echo=0,link=" + port).redirectErrorStream(true).start();
		for (int i = 0; i < 200 && !port.exists(); i++) {
			Thread.sleep(50);
		}
		return socat;
	}
}
