/*
 * Builds a Swing options panel for KML export and, on save, streams the waypoints as a KML
 * document through a SAX TransformerHandler. The constructor lays out controls for altitude mode,
 * line width, colour and track splitting. actionPerformed keeps the colour swatch and the interval
 * spinners in step with the user's choices. saveWaypoints reads the controls once and writes one
 * shared line Style. It then walks the waypoints in order, opening a Placemark with a LineString
 * for the first one and starting a new Placemark whenever the gap to the previous waypoint exceeds
 * the chosen interval.
 */
package nl.talravan.ad850.gui.outputwriter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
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

/**
 * Outputwriter for Google Earth kml format
 * 
 */
public class KMLWriter extends AbstractWaypointWriter implements ActionListener {

	public static final long serialVersionUID = 20080225L;

	/**
	 * Current line colour, used by the swatch, as the chooser's initial selection and in the Style
	 * written by saveWaypoints; starts as red.
	 */
	private Color color = Color.RED;
	/**
	 * Selected by default, so splitting is on unless the user clears it; its action events enable
	 * or disable the four interval spinners.
	 */
	private final JCheckBox trackIntervalCheckBox = new JCheckBox("Save as separate tracks when time between waypoints is larger than:", true);
	/**
	 * The four spinners together give the split threshold; each ranges 0 to 999, and the defaults
	 * add up to one hour.
	 */
	private final JSpinner trackIntervalDays = new JSpinner(new SpinnerNumberModel(0, 0, 999, 1));
	private final JSpinner trackIntervalHours = new JSpinner(new SpinnerNumberModel(1, 0, 999, 1));
	private final JSpinner trackIntervalMinutes = new JSpinner(new SpinnerNumberModel(0, 0, 999, 1));
	private final JSpinner trackIntervalSeconds = new JSpinner(new SpinnerNumberModel(0, 0, 999, 1));

	/**
	 * Formats each Placemark name from the date of the waypoint that starts it; the constructor
	 * sets its zone to UTC so the literal suffix is true.
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'"); 
	
	/**
	 * The single .kml filter handed to getOutputFile.
	 */
	private static final WaypointWriterFileFilter[] fileFilters = { getFileFilter("KML file", "kml") };

	/**
	 * These labels are both the combo box entries and the keys compared in saveWaypoints, so
	 * renaming one changes which altitude settings are written.
	 */
	private static final String CLAMPED = "Clamped to the ground";
	private static final String ABSOLUTE = "Absolute";
	private static final String EXTRUDED = "Extruded";
	
	private final JComboBox altitudeMode = new JComboBox(new String[]{CLAMPED, ABSOLUTE, EXTRUDED});
	/**
	 * Double from 0 to 100 in steps of 0.1, default 1.0; saveWaypoints formats it to one decimal.
	 */
	private final JSpinner lineWidthSpinner = new JSpinner(new SpinnerNumberModel(1.0,0,100,.1));
	private final JButton changeColorButton = new JButton("Change");
	private final JPanel colorPanel;

	/**
	 * The panel uses a five-column grid: row 0 holds altitude mode, row 1 holds width, colour
	 * swatch and change button, row 2 the split checkbox and row 3 the spinners. Position comes
	 * from gridx and gridy, not from the order of the add calls, and the one gbc object is reused,
	 * so each field is set again before every add.
	 */
	public KMLWriter() {
		colorPanel = new JPanel();

		sdf.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));

		this.setLayout(new GridBagLayout());
		this.setBorder(BorderFactory.createTitledBorder("Google Earth - KML options"));

		// Both controls report to actionPerformed, which tells them apart by event source.
		changeColorButton.addActionListener(this);
		trackIntervalCheckBox.addActionListener(this);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.FIRST_LINE_START;
		gbc.fill = GridBagConstraints.BOTH;

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		this.add(new JLabel("Altitude mode"),gbc);
		
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.gridwidth = 4;
		this.add(altitudeMode,gbc);
		
		
		JPanel intervalPanel = new JPanel(new FlowLayout());
		intervalPanel.add(trackIntervalDays);
		intervalPanel.add(new JLabel("days"));
		intervalPanel.add(trackIntervalHours);
		intervalPanel.add(new JLabel("hours"));
		intervalPanel.add(trackIntervalMinutes);
		intervalPanel.add(new JLabel("min"));
		intervalPanel.add(trackIntervalSeconds);
		intervalPanel.add(new JLabel("sec"));

		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.gridwidth = 5;
		this.add(trackIntervalCheckBox,gbc);
		
		gbc.gridx = 0;
		gbc.gridy = 3;
		gbc.gridwidth = 5;
		this.add(intervalPanel,gbc);		

		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		this.add(new JLabel("Line width"),gbc);
		
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		this.add(lineWidthSpinner,gbc);
		
		gbc.gridx = 2;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		this.add(new JLabel("Color"),gbc);
		
		gbc.gridx = 3;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		colorPanel.setBackground(color);
		// Gives the empty swatch a fixed 50 by 10 preferred size.
		colorPanel.setPreferredSize(new Dimension(50,10));
		this.add(colorPanel,gbc);
		
		gbc.gridx = 4;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		this.add(changeColorButton,gbc);

		
	}

	/**
	 * Dispatches on the event source; other sources are ignored.
	 */
	public void actionPerformed(ActionEvent ev) {
		if (ev.getSource() == changeColorButton) {
			// the chooser returns null when cancelled
			Color newColor = JColorChooser.showDialog(this, "Select line color", color);
			if (newColor != null) {
				color = newColor;
				colorPanel.setBackground(color);
			}
		}
		else if (ev.getSource() == trackIntervalCheckBox) {
			// Only the enabled state changes here; saveWaypoints separately ignores the spinner
			// values when the box is cleared.
			boolean enabled = trackIntervalCheckBox.isSelected();
			trackIntervalDays.setEnabled(enabled);
			trackIntervalHours.setEnabled(enabled);
			trackIntervalMinutes.setEnabled(enabled);
			trackIntervalSeconds.setEnabled(enabled);
		}
	}

	@Override
	public String getWriterName() {
		return "KML";
	}

	/**
	 * Nothing is written when getOutputFile returns no file.
	 */
	@Override
	public void saveWaypoints(Vector<Waypoint> waypoints) {
		File outputFile = getOutputFile(fileFilters, false);
		if (outputFile == null) {
			return;
		}
		// Clamped gives clampToGround and no extrude element; Absolute gives absolute with extrude
		// 0; Extruded gives absolute with extrude 1.
		String altitude = altitudeMode.getSelectedItem().equals(CLAMPED)?"clampToGround":"absolute";
		boolean showExtruded = !altitudeMode.getSelectedItem().equals(CLAMPED);
		boolean extrudedValue = altitudeMode.getSelectedItem().equals(EXTRUDED);
		
		// Left at Integer.MAX_VALUE when splitting is off; times 1000 that is about 2.1e12 ms,
		// roughly 68 years, so in practice no split happens.
		int maxTimeBetweenPaths = Integer.MAX_VALUE;
		if (trackIntervalCheckBox.isSelected()) {
			// Converts the spinners to seconds, e.g. 0 days, 1 hour, 30 min, 0 sec gives 3600 +
			// 1800 = 5400.
			maxTimeBetweenPaths = (Integer)trackIntervalDays.getValue() * (24 * 3600) + 
			(Integer)trackIntervalHours.getValue() * 3600 + 
			(Integer)trackIntervalMinutes.getValue() * 60 + 
			(Integer)trackIntervalSeconds.getValue();
			
		}
		
		// Locale.ROOT keeps a dot as decimal separator, so 1.5 never becomes "1,5" in a comma
		// locale.
		String lineWidth = String.format(Locale.ROOT, "%.1f", lineWidthSpinner.getValue());
		
		SAXTransformerFactory saxTransformerFactory = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
		try {
			FileOutputStream outStream = new FileOutputStream(outputFile);
			StreamResult streamResult = new StreamResult(outStream);
			TransformerHandler transformerHandler = saxTransformerFactory.newTransformerHandler();
			Transformer transformer = transformerHandler.getTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING,"ISO-8859-1");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformerHandler.setResult(streamResult);
	
			transformerHandler.startDocument();
	
			// Root element in the KML 2.2 namespace; Document holds the Style and every Placemark.
			transformerHandler.startElement("http://earth.google.com/kml/2.2", "", "kml", null);
			transformerHandler.startElement("", "", "Document", null);

			AttributesImpl attributesImpl = new AttributesImpl();
			// The id "color" is what each Placemark's styleUrl "#color" points to.
			attributesImpl.addAttribute("", "", "id", "", "color");

			transformerHandler.startElement("", "", "Style", attributesImpl);
				transformerHandler.startElement("", "", "LineStyle", null);
					transformerHandler.startElement("", "", "color", null);
						// KML colours are ordered alpha, blue, green, red; alpha ff is opaque, so
						// red (255,0,0) becomes "ff0000ff". Each component is 0 to 255 and gives
						// two hex digits, so the string is always 8 characters.
						transformerHandler.characters(String.format("ff%02x%02x%02x", color.getBlue(), color.getGreen(), color.getRed()).toCharArray(), 0, 8);
					transformerHandler.endElement("", "", "color");
					transformerHandler.startElement("", "", "width", null);
						transformerHandler.characters(lineWidth.toCharArray(), 0, lineWidth.toCharArray().length);
					transformerHandler.endElement("", "", "width");
				transformerHandler.endElement("", "", "LineStyle");	
			transformerHandler.endElement("", "", "Style");
			
	
			// Null marks the first iteration; afterwards it holds the last waypoint written.
			Waypoint prevWayPoint = null;
			for (Waypoint wpt : waypoints) {
				if (prevWayPoint == null) {
					// first waypoint, start placemark
					transformerHandler.startElement("", "", "Placemark", null);
					transformerHandler.startElement("", "", "name", null);
					String name = sdf.format(wpt.utcDate);
					transformerHandler.characters(name.toCharArray(), 0, name.toCharArray().length);
					transformerHandler.endElement("", "", "name");
					transformerHandler.startElement("", "", "styleUrl", null);
					transformerHandler.characters("#color".toCharArray(), 0, "#color".toCharArray().length);
					transformerHandler.endElement("", "", "styleUrl");
					transformerHandler.startElement("", "", "visibility", null);
					transformerHandler.characters("1".toCharArray(), 0, "1".toCharArray().length);
					transformerHandler.endElement("", "", "visibility");
					transformerHandler.startElement("", "", "open", null);
					transformerHandler.characters("1".toCharArray(), 0, "1".toCharArray().length);
					transformerHandler.endElement("", "", "open");
					transformerHandler.startElement("", "", "LineString", null);
					transformerHandler.startElement("", "", "altitudeMode", null);
					transformerHandler.characters(altitude.toCharArray(), 0, altitude.toCharArray().length);
					transformerHandler.endElement("", "", "altitudeMode");
					if (showExtruded) {
						transformerHandler.startElement("", "", "extrude", null);
						if(extrudedValue){
							transformerHandler.characters("1".toCharArray(), 0, "1".toCharArray().length);
						}else{
							transformerHandler.characters("0".toCharArray(), 0, "0".toCharArray().length);
						}
						transformerHandler.endElement("", "", "extrude");
					}
					// The coordinates element stays open here; later waypoints append to it until
					// a split or the end of the loop closes it.
					transformerHandler.startElement("", "", "coordinates", null);
					// altitudes of 2 or less are written as 2
					String wptString = wpt.longitude + "," + wpt.latitude + "," + ((wpt.altitude > 2)?wpt.altitude:"2");
					transformerHandler.characters(wptString.toCharArray(), 0, wptString.toCharArray().length);

				} else {
					// A waypoint equal to the previous one is skipped without writing anything.
					// The gap test below compares milliseconds with the threshold times 1000L.
					// Long arithmetic matters: the largest threshold, 89,970,939 s, is over 89
					// billion ms and would overflow an int.
					if (wpt.equals(prevWayPoint)) {
						continue;
					}
					// do we need a new placemark?
					if (wpt.utcDate.getTime() - prevWayPoint.utcDate.getTime() > (maxTimeBetweenPaths * 1000L)) {
						// end previous placemark, start new placemark
						transformerHandler.endElement("", "", "coordinates");
						transformerHandler.endElement("", "", "LineString");
						transformerHandler.endElement("", "", "Placemark");
						// The new Placemark repeats the first one's header and is named after the
						// waypoint that opens it.
						transformerHandler.startElement("", "", "Placemark", null);
						transformerHandler.startElement("", "", "name", null);
						String name = sdf.format(wpt.utcDate);
						transformerHandler.characters(name.toCharArray(), 0, name.toCharArray().length);
						transformerHandler.endElement("", "", "name");
						transformerHandler.startElement("", "", "styleUrl", null);
						transformerHandler.characters("#color".toCharArray(), 0, "#color".toCharArray().length);
						transformerHandler.endElement("", "", "styleUrl");
						transformerHandler.startElement("", "", "visibility", null);
						transformerHandler.characters("1".toCharArray(), 0, "1".toCharArray().length);
						transformerHandler.endElement("", "", "visibility");
						transformerHandler.startElement("", "", "open", null);
						transformerHandler.characters("1".toCharArray(), 0, "1".toCharArray().length);
						transformerHandler.endElement("", "", "open");
						transformerHandler.startElement("", "", "LineString", null);
						transformerHandler.startElement("", "", "altitudeMode", null);
						transformerHandler.characters(altitude.toCharArray(), 0, altitude.toCharArray().length);
						transformerHandler.endElement("", "", "altitudeMode");
						if (showExtruded) {
							transformerHandler.startElement("", "", "extrude", null);
							if(extrudedValue){
								transformerHandler.characters("1".toCharArray(), 0, "1".toCharArray().length);
							}else{
								transformerHandler.characters("0".toCharArray(), 0, "0".toCharArray().length);
							}
							transformerHandler.endElement("", "", "extrude");
						}
						transformerHandler.startElement("", "", "coordinates", null);
					}
					else {
						// separator between coordinates
						transformerHandler.characters(" ".toCharArray(), 0, " ".toCharArray().length);
					}
					// Appended to the current coordinates, after either a fresh header or a space
					// separator.
					String wptString = wpt.longitude + "," + wpt.latitude + "," + ((wpt.altitude > 2)?wpt.altitude:"2");
					transformerHandler.characters(wptString.toCharArray(), 0, wptString.toCharArray().length);
				}
				// Skipped by the duplicate continue, which leaves the equal earlier waypoint in
				// place.
				prevWayPoint = wpt;
			}
			// any waypoints?
			if (waypoints.size() > 0) {
				// end placemark
				transformerHandler.endElement("", "", "coordinates");
				transformerHandler.endElement("", "", "LineString");
				transformerHandler.endElement("", "", "Placemark");
			}

			// Document and kml are closed in every case, so an empty list still gives a
			// well-formed file holding only the Style.
			transformerHandler.endElement("", "", "Document");
			transformerHandler.endElement("", "", "kml");
			transformerHandler.endDocument();
			outStream.flush();
			outStream.close();
		} catch (Exception ex) {
			// Any exception from opening, transforming or writing ends in this one dialog; the
			// stream is only flushed and closed on the success path.
			JOptionPane.showMessageDialog(this, "Error saving to '"+outputFile.getAbsolutePath()+"'", "Error saving file", JOptionPane.ERROR_MESSAGE);
		}
	}

}
