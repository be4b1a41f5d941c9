/*
 * Writes waypoints as a GPX 1.1 document holding one track, and starts a new track segment when
 * the time between consecutive waypoints exceeds an interval set on this panel. The panel offers a
 * checkbox and four spinners, and actionPerformed enables or disables the spinners to follow the
 * checkbox. saveWaypoints gets a .gpx file from getOutputFile and turns the spinners into a gap in
 * seconds. It then streams SAX events through an identity TransformerHandler into the file, one
 * trkpt with ele and time per waypoint, skipping a waypoint equal to the previous one. Any failure
 * ends in an error dialog.
 */
package nl.talravan.ad850.gui.outputwriter;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import nl.talravan.ad850.Waypoint;

import org.xml.sax.helpers.AttributesImpl;

public class GPXWriter extends AbstractWaypointWriter implements ActionListener {
	public static final long serialVersionUID = 20080224L;

	/**
	 * The pattern writes a literal 'Z', so timestamps are correct only because the constructor
	 * sets UTC on this formatter.
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

	/**
	 * Checked by default; clearing it greys out the spinners through actionPerformed.
	 */
	private final JCheckBox trackIntervalCheckBox = new JCheckBox("Save as separate tracks when time between waypoints is larger than:", true);
	private final JSpinner trackIntervalDays = new JSpinner(new SpinnerNumberModel(0, 0, 999, 1));
	/**
	 * Each spinner ranges 0..999; the defaults (0 d, 1 h, 0 min, 0 s) give a 3600-second gap.
	 */
	private final JSpinner trackIntervalHours = new JSpinner(new SpinnerNumberModel(1, 0, 999, 1));
	private final JSpinner trackIntervalMinutes = new JSpinner(new SpinnerNumberModel(0, 0, 999, 1));
	private final JSpinner trackIntervalSeconds = new JSpinner(new SpinnerNumberModel(0, 0, 999, 1));

	private static final WaypointWriterFileFilter[] fileFilters = new WaypointWriterFileFilter[] { getFileFilter(
			"GPX file", "gpx") };

	public GPXWriter() {
		super();
		sdf.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));

		trackIntervalCheckBox.addActionListener(this);

		setLayout(new GridBagLayout());
		setBorder(BorderFactory.createTitledBorder("GPX options"));

		JPanel intervalPanel = new JPanel(new FlowLayout());
		intervalPanel.add(trackIntervalDays);
		intervalPanel.add(new JLabel("days"));
		intervalPanel.add(trackIntervalHours);
		intervalPanel.add(new JLabel("hours"));
		intervalPanel.add(trackIntervalMinutes);
		intervalPanel.add(new JLabel("min"));
		intervalPanel.add(trackIntervalSeconds);
		intervalPanel.add(new JLabel("sec"));

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		add(trackIntervalCheckBox, gbc);
		gbc.gridx = 0;
		gbc.gridy = 1;
		add(intervalPanel, gbc);
	}

	@Override
	public String getWriterName() {
		return "GPX";
	}

	@Override
	public void saveWaypoints(Vector<Waypoint> waypoints) {
		// Passing false hides the accept-all filter, so the "gpx" filter is always in effect and
		// drives the extension handling.
		final File outputFile = getOutputFile(fileFilters, false);

		if (outputFile == null)
			return;

		final int maxTimeBetweenPaths;
		// Defaults give 1*3600 = 3600 s; the maximum, 999 of each unit, gives 89,970,939 s, which
		// still fits in an int.
		if (trackIntervalCheckBox.isSelected())
			maxTimeBetweenPaths = ((Integer) (trackIntervalDays.getValue())) * 24 * 60 * 60
					+ ((Integer) (trackIntervalHours.getValue())) * 60 * 60 + ((Integer) (trackIntervalMinutes.getValue())) * 60
					+ ((Integer) (trackIntervalSeconds.getValue()));
		else
			maxTimeBetweenPaths = Integer.MAX_VALUE;

		final SAXTransformerFactory saxTransformerFactory = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
		try {
			final FileOutputStream outStream = new FileOutputStream(outputFile);
			final StreamResult streamResult = new StreamResult(outStream);
			// A handler with no stylesheet writes the SAX events it receives straight to the
			// result as XML.
			final TransformerHandler transformerHandler = saxTransformerFactory.newTransformerHandler();
			final Transformer transformer = transformerHandler.getTransformer();

			transformer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformerHandler.setResult(streamResult);

			transformerHandler.startDocument();

			// Declares the xsi prefix so the xsi:schemaLocation attribute on the root is well
			// formed.
			transformerHandler.startPrefixMapping("xsi", "http://www.w3.org/2001/XMLSchema-instance");

			final AttributesImpl attributesImpl = new AttributesImpl();
			attributesImpl.addAttribute("", "", "xsi:schemaLocation", "", "http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd");
			attributesImpl.addAttribute("", "", "version", "", "1.1");
			attributesImpl.addAttribute("", "", "creator", "", "AD850Converter - http://converter.example");
			transformerHandler.startElement("http://www.topografix.com/GPX/1/1", "", "gpx", attributesImpl);

			// All points share one trk; the gap check only opens new trkseg elements inside it.
			transformerHandler.startElement("", "", "trk", null);

			Waypoint prevWayPoint = null;
			for (Waypoint wpt : waypoints) {
				String value;

				// Example with a 3600 s limit: points at 10:00:00 and 11:00:01 differ by 3,601,000
				// ms > 3,600,000, so a new segment starts; 1000L keeps the product in long, so
				// Integer.MAX_VALUE does not overflow.
				if (prevWayPoint == null)
					transformerHandler.startElement("", "", "trkseg", null);
				else if (wpt.utcDate.getTime() - prevWayPoint.utcDate.getTime() > maxTimeBetweenPaths * 1000L) {
					transformerHandler.endElement("", "", "trkseg");
					transformerHandler.startElement("", "", "trkseg", null);
				}

				// On the first pass prevWayPoint is null, which equals treats as unequal; a
				// skipped duplicate leaves prevWayPoint as it was.
				if (wpt.equals(prevWayPoint))
					continue;
				else
					prevWayPoint = wpt;

				// The one attributes object is reused, so it is cleared before every element to
				// keep lon and lat off ele and time.
				attributesImpl.clear();
				attributesImpl.addAttribute("", "", "lon", "", "" + wpt.longitude);
				attributesImpl.addAttribute("", "", "lat", "", "" + wpt.latitude);
				transformerHandler.startElement("", "", "trkpt", attributesImpl);

				attributesImpl.clear();
				value = "" + wpt.altitude;
				transformerHandler.startElement("", "", "ele", attributesImpl);
				transformerHandler.characters(value.toCharArray(), 0, value.length());
				transformerHandler.endElement("", "", "ele");

				attributesImpl.clear();
				value = sdf.format(wpt.utcDate);
				transformerHandler.startElement("", "", "time", attributesImpl);
				transformerHandler.characters(value.toCharArray(), 0, value.length());
				transformerHandler.endElement("", "", "time");

				transformerHandler.endElement("", "", "trkpt");
			}
			// Closes the last open segment, then the track and the root, in reverse of the order
			// they were opened.
			transformerHandler.endElement("", "", "trkseg");
			transformerHandler.endElement("", "", "trk");
			transformerHandler.endElement("", "", "gpx");
			transformerHandler.endPrefixMapping("xsi");
			transformerHandler.endDocument();
			outStream.flush();
			outStream.close();
		} catch (final Exception ex) {
			// One message covers every failure, from opening the file to writing XML; the
			// exception text is not shown.
			JOptionPane.showMessageDialog(this, "Error saving to '" + outputFile.getAbsolutePath() + "'", "Error saving file",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		// Only the checkbox is handled; the spinners follow its selected state.
		if (ev.getSource() == trackIntervalCheckBox) {
			boolean enabled = trackIntervalCheckBox.isSelected();
			trackIntervalDays.setEnabled(enabled);
			trackIntervalHours.setEnabled(enabled);
			trackIntervalMinutes.setEnabled(enabled);
			trackIntervalSeconds.setEnabled(enabled);
		}
	}
}
