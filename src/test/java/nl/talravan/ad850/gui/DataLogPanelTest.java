/*
 * Each test builds a DataLogPanel on the event thread and writes a five-waypoint log, then clicks
 * buttons and answers the shared file chooser and option dialogs from the test thread, polling
 * until they show. A modal dialog blocks the event thread inside a click, so the test never waits
 * on a click itself; empty invokeAndWait calls act as barriers before it reads labels or files.
 * Saved .log output is compared byte for byte, and KML and GPX output is checked by counting
 * elements and matching times.
 */
package nl.talravan.ad850.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingUtilities;

import nl.talravan.ad850.LogRecords;
import nl.talravan.ad850.Waypoint;
import nl.talravan.ad850.gui.outputwriter.AbstractWaypointWriter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the "Log processing" panel as a user does: Browse, the output format, the date spinners, Clear and Save.
 */
public class DataLogPanelTest {
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The chooser is one static instance owned by AD850Frame, so the test can reach it directly
	 * and answer it whenever it shows.
	 */
	private static final JFileChooser chooser = AD850Frame.fileChooser;

	private static final int WNO = 1500, TOW = 300000, X = 3888238, Y = 332656, Z = 5028053;

	private DataLogPanel panel;
	private byte[] logBytes;
	private File log;

	@Before
	public void createPanelAndLog() throws Exception {
		// With a German default locale, default number formatting uses a comma, so the .logg check
		// for " 4.8900 52.3700 " shows the writer keeps a point.
		Locale.setDefault(Locale.GERMANY); // a decimal comma
		SwingUtilities.invokeAndWait(() -> panel = new DataLogPanel());
		// a track of three waypoints, negative deltas among them; two hours later a second track of two
		logBytes = LogRecords.join(LogRecords.full(12, WNO, TOW, X, Y, Z),
				LogRecords.half(12, 5, 3, -2, 1),
				LogRecords.half(14, 5, -3, 2, -1),
				LogRecords.half(300, 7200, -400, 300, 100),
				LogRecords.full(20, WNO, TOW + 7300, X + 10, Y - 10, Z + 10));
		// The five records take 18 + 3 × 8 + 18 = 60 bytes, with times 0, 5, 10, 7210 and 7300 s
		// after the first; the second track starts at 11:19:46 plus 2 h 0 min 10 s, which is
		// 13:19:56.
		log = new File(folder.getRoot(), "track.log");
		Files.write(log.toPath(), logBytes);
	}

	@Test
	public void browseLoadsALogAndRefusesAFileOfNeitherForm() throws Exception {
		load(log);
		assertEquals("5", found());

		File text = folder.newFile("notes.log");
		Files.write(text.toPath(), "1 2 3 not a log\n".getBytes("US-ASCII"));
		click("Browse");
		answerChooser(text);
		// OK_OPTION dismisses the error message; the chooser then shows again and is cancelled,
		// and the count stays 5 because the failed load kept the waypoints already loaded.
		assertTrue(answerDialog(JOptionPane.OK_OPTION).startsWith("Could not load waypoints from file"));
		waitFor(chooser::isShowing);
		SwingUtilities.invokeAndWait(chooser::cancelSelection);
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals("5", found());
	}

	@Test
	public void spinnersChooseTheWaypointsAndClearEmptiesTheList() throws Exception {
		load(log);
		assertEquals("(5 selected in range)", selected());
		JSpinner after = find(panel, JSpinner.class, s -> s.getModel() instanceof SpinnerDateModel);
		JSpinner before = find(panel, JSpinner.class, s -> s.getModel() instanceof SpinnerDateModel && s != after);
		// after is the first date spinner found and before is the second; one step up on after
		// must drop the earliest waypoint, and one step down on before the latest.
		SwingUtilities.invokeAndWait(() -> after.setValue(after.getNextValue()));
		assertEquals("(4 selected in range)", selected());
		SwingUtilities.invokeAndWait(() -> before.setValue(before.getPreviousValue()));
		assertEquals("(3 selected in range)", selected());
		assertTrue(button("Save").isEnabled());

		click("Clear");
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals("(0 selected in range)", selected());
		assertFalse(button("Save").isEnabled());
	}

	@Test
	public void logSavedAsLogIsTheSameFile() throws Exception {
		// the two tracks and a third that passes the end of the GPS week, an hour after its first waypoint
		logBytes = LogRecords.join(logBytes, LogRecords.full(12, WNO, 604790, X, Y, Z), LogRecords.half(12, 3620, 1, 1, 1));
		Files.write(log.toPath(), logBytes);
		load(log);
		// newFile creates saved.log empty, so the save asks about overwriting, and a length of 0
		// afterwards shows that closing the question wrote nothing.
		File saved = folder.newFile("saved.log");
		save("log", saved);
		// closing the question keeps the file, and the file chooser asks again
		assertEquals("Overwrite file saved.log?", answerDialog(null));
		waitFor(chooser::isShowing);
		SwingUtilities.invokeAndWait(chooser::cancelSelection);
		assertEquals(0, saved.length());
		save("log", saved);
		answerDialog("Yes");
		SwingUtilities.invokeAndWait(() -> {});
		assertArrayEquals(logBytes, Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void loggReadsBackToTheSameWaypoints() throws Exception {
		load(log);
		File logg = new File(folder.getRoot(), "track.logg");
		save("logg", logg);
		assertTrue(new String(Files.readAllBytes(logg.toPath()), "US-ASCII").contains(" 4.8900 52.3700 "));
		// a line cut short is passed over
		Files.write(logg.toPath(), "1500 300000\r".getBytes("US-ASCII"), StandardOpenOption.APPEND);
		// The appended line has two fields and a lone CR; after Clear and a reload the count is
		// still 5, and the .log saved from it equals the input.
		click("Clear");
		load(logg);
		assertEquals("5", found());
		// WNO, TOW, ECEF, speed and record form all come back: the .log written from them is the first one
		File saved = new File(folder.getRoot(), "again.log");
		save("log", saved);
		assertArrayEquals(logBytes, Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void kmlHasAPlacemarkPerTrack() throws Exception {
		load(log);
		// a dot in a folder's name is no extension
		File folderWithDot = folder.newFolder("my.tracks");
		// The name "track" inside "my.tracks" must become track.kml rather than have ".tracks"
		// taken for its extension.
		save("KML", new File(folderWithDot, "track"));
		String kml = new String(Files.readAllBytes(new File(folderWithDot, "track.kml").toPath()), "ISO-8859-1");
		// A split limit of -1 keeps trailing empty parts, so the number of parts minus one counts
		// the occurrences.
		assertEquals(2, kml.split("<Placemark>", -1).length - 1);
		assertTrue(kml.contains("<width>1.0</width>"));
		Waypoint first = new Waypoint(WNO, TOW, X, Y, Z, 12, true);
		assertTrue(kml.contains("<coordinates>" + first.longitude + "," + first.latitude + "," + first.altitude + " "));
		assertTrue(kml.contains("<name>2008-10-08 11:19:46 UTC</name>"));
		assertTrue(kml.contains("<name>2008-10-08 13:19:56 UTC</name>"));
	}

	@Test
	public void gpxHasATrksegPerTrack() throws Exception {
		load(log);
		selectFormat("GPX");
		click("Save");
		// A .txt name for GPX output brings up a question; closing it returns to the chooser, and
		// the second time the answer "Use .gpx" writes track.gpx.
		answerChooser(new File(folder.getRoot(), "track.txt"));
		// closing the question goes back to the file chooser
		answerDialog(null);
		answerChooser(new File(folder.getRoot(), "track.txt"));
		assertEquals("Which extension should be used?", answerDialog("Use .gpx"));
		SwingUtilities.invokeAndWait(() -> {});
		String gpx = new String(Files.readAllBytes(new File(folder.getRoot(), "track.gpx").toPath()), "ISO-8859-1");
		assertEquals(2, gpx.split("<trkseg>", -1).length - 1);
		assertEquals(5, gpx.split("<trkpt ", -1).length - 1);
		Waypoint first = new Waypoint(WNO, TOW, X, Y, Z, 12, true);
		assertTrue(gpx.contains("lon=\"" + first.longitude + "\" lat=\"" + first.latitude + "\""));
		assertTrue(gpx.contains("<time>2008-10-08T11:19:46Z</time>"));
		assertTrue(gpx.contains("<time>2008-10-08T13:19:56Z</time>"));
	}

	private void load(File file) throws Exception {
		clickAndChoose("Browse", file);
	}

	private void save(String format, File file) throws Exception {
		selectFormat(format);
		clickAndChoose("Save", file);
	}

	private void clickAndChoose(String text, File file) throws Exception {
		click(text);
		answerChooser(file);
		// The empty task returns only after the events queued before it have run, so the panel has
		// handled the choice before the test goes on.
		SwingUtilities.invokeAndWait(() -> {});
	}

	private void selectFormat(String format) throws Exception {
		// The format list is the combo box whose first item is a writer; items are matched by
		// toString, and a name that matches none selects nothing.
		JComboBox<?> writers = find(panel, JComboBox.class, c -> c.getItemAt(0) instanceof AbstractWaypointWriter);
		for (int i = 0; i < writers.getItemCount(); i++) {
			Object writer = writers.getItemAt(i);
			if (format.equals(writer.toString())) {
				SwingUtilities.invokeAndWait(() -> writers.setSelectedItem(writer));
			}
		}
	}

	private void click(String text) {
		JButton button = button(text);
		// invokeLater rather than invokeAndWait, because the click may open a modal dialog that
		// holds the event thread until this thread answers it.
		SwingUtilities.invokeLater(button::doClick);
	}

	private JButton button(String text) {
		return find(panel, JButton.class, b -> text.equals(b.getText()));
	}

	/** The count after "Waypoints found:". */
	private String found() {
		return find(panel, JLabel.class, l -> l.getText().matches("\\d+")).getText();
	}

	private String selected() {
		return find(panel, JLabel.class, l -> l.getText().endsWith("selected in range)")).getText();
	}

	private static void answerChooser(File file) throws Exception {
		waitFor(chooser::isShowing);
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	/** Answers the message or option dialog that shows next, or closes it for null, and returns its message. */
	private static String answerDialog(Object value) throws Exception {
		// A one-element array lets the lambda hand back the pane it finds; if several dialogs are
		// showing, the last one in window order is kept.
		JOptionPane[] pane = new JOptionPane[1];
		waitFor(() -> {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing()) {
					pane[0] = find(((JDialog) window).getContentPane(), JOptionPane.class, p -> true);
				}
			}
			return pane[0] != null;
		});
		SwingUtilities.invokeAndWait(() -> {
			Window dialog = SwingUtilities.getWindowAncestor(pane[0]);
			// A null value sends WINDOW_CLOSING, as the close box would; otherwise setValue
			// chooses the answer, such as OK_OPTION or an option label like "Yes", and the dialog
			// closes.
			if (value == null) {
				dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
			} else {
				pane[0].setValue(value);
			}
		});
		return String.valueOf(pane[0].getMessage());
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 50 ms up to 400 times (20 s) and checks once more before failing.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		if (!condition.getAsBoolean()) {
			fail("waited 20 s in vain");
		}
	}

	static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
		// Searches depth-first in component order, testing each component before its children, and
		// returns the first match or null; dialogs are separate windows and are not reached this
		// way, which is why answerDialog goes through Window.getWindows.
		for (Component component : root.getComponents()) {
			if (type.isInstance(component) && test.test(type.cast(component))) {
				return type.cast(component);
			}
			if (component instanceof Container) {
				T found = find((Container) component, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
