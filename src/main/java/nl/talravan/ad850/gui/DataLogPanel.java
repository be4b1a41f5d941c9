/*
 * Loads GPS waypoints from an AD-850 device's data log or from a file, picks those inside a UTC
 * time range, and saves them through one of several output writers. Text log files are parsed line
 * by line, while binary log files and device data go through one decoder that turns packed records
 * into absolute positions. Each load appends to one shared waypoint list, then refreshes the range
 * spinners and rebuilds the selected subset that the Save button writes. The device button follows
 * the communicator's state events.
 */
package nl.talravan.ad850.gui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

import nl.talravan.ad850.Waypoint;
import nl.talravan.ad850.communicator.CommunicatorEvent;
import nl.talravan.ad850.communicator.CommunicatorListener;
import nl.talravan.ad850.gui.outputwriter.AbstractWaypointWriter;
import nl.talravan.ad850.gui.outputwriter.GPXWriter;
import nl.talravan.ad850.gui.outputwriter.KMLWriter;
import nl.talravan.ad850.gui.outputwriter.LogWriter;
import nl.talravan.ad850.gui.outputwriter.LoggWriter;

@SuppressWarnings("serial")
class DataLogPanel extends JPanel implements CommunicatorListener, ActionListener, ChangeListener {

	private static final long serialVersionUID = 20070302L;

	/**
	 * The chooser is shared with the frame, so its filters are reset before each use in
	 * actionPerformed.
	 */
	private static final JFileChooser fileChooser = AD850Frame.fileChooser;
	
	private final JButton openButton = new JButton("Browse");
	private final JLabel waypointsFoundLabel = new JLabel("0");
	private final JLabel waypointsSelectedLabel = new JLabel("(0 selected in range)");
	private final JButton fetchFromDeviceButton = new JButton("AD-850");
	private final JButton clearButton = new JButton("Clear");
	
	/**
	 * Every waypoint loaded so far; each load appends to it and only Clear empties it.
	 */
	private final Vector<Waypoint> waypoints = new Vector<>();
	/**
	 * Subset of waypoints inside the spinner range, rebuilt whole by selectedWaypointsChanged and
	 * handed to the writer on Save.
	 */
	private final Vector<Waypoint> waypointsSelected = new Vector<>();
	
	private final InputFileFilter inputFileFilter = new InputFileFilter();
	
	private final JComboBox writersComboBox = new JComboBox();
	
	private AbstractWaypointWriter activeWriter = null;
	private final CardLayout cardsLayout = new CardLayout();
	/**
	 * Each writer panel is a card keyed by its toString, and the combo box switches cards with
	 * that same key.
	 */
	private final JPanel cards = new JPanel(cardsLayout);
	
	private final JButton saveButton = new JButton("Save");
	
	private final JSpinner afterSpinner, beforeSpinner;
	
	
	DataLogPanel() {
		AD850Frame.communicator.addCommunicatorListener(this);
		
		setLayout(new BorderLayout());
		
		clearButton.addActionListener(this);
		fetchFromDeviceButton.addActionListener(this);
		openButton.addActionListener(this);
		writersComboBox.addActionListener(this);
		saveButton.addActionListener(this);
		
		JPanel inputSelectionPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		inputSelectionPanel.add(new JLabel("Fetch waypoints from"));
		fetchFromDeviceButton.setEnabled(false);
		inputSelectionPanel.add(fetchFromDeviceButton);
		inputSelectionPanel.add(new JLabel("or from file"));
		inputSelectionPanel.add(openButton);
		
		AbstractWaypointWriter waypointWriter;
		
		waypointWriter = new KMLWriter();
		activeWriter = waypointWriter;
		cards.add(waypointWriter, waypointWriter.toString());
		writersComboBox.addItem(waypointWriter);
		
		waypointWriter = new GPXWriter();
		cards.add(waypointWriter, waypointWriter.toString());
		writersComboBox.addItem(waypointWriter);
		
		waypointWriter = new LoggWriter();
		cards.add(waypointWriter, waypointWriter.toString());
		writersComboBox.addItem(waypointWriter);
		
		waypointWriter = new LogWriter();
		cards.add(waypointWriter, waypointWriter.toString());
		writersComboBox.addItem(waypointWriter);
		
		// The first item added becomes the combo box's selection, so the first writer's card is
		// shown at start.
		cardsLayout.show(cards, writersComboBox.getSelectedItem().toString());
		activeWriter = (AbstractWaypointWriter) writersComboBox.getSelectedItem();
		
		JPanel outputFormatPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		outputFormatPanel.add(new JLabel("Waypoints found:"));
		outputFormatPanel.add(waypointsFoundLabel);
		outputFormatPanel.add(waypointsSelectedLabel);
		outputFormatPanel.add(clearButton);
		outputFormatPanel.add(new JLabel("Use output format"));
		outputFormatPanel.add(writersComboBox);
		
		JPanel datesPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		datesPanel.add(new JLabel("Use waypoints after"));
		// Both spinners start at the current time and stay disabled until waypoints exist;
		// waypointsChanged then sets them to the data's range.
		afterSpinner = new JSpinner(new SpinnerDateModel(new Date(), null, null, Calendar.SECOND));
		afterSpinner.addChangeListener(this);
		JSpinner.DateEditor afterDateEditor = new JSpinner.DateEditor(afterSpinner, "yyyy-MM-dd HH:mm:ss");
		// The editor formats in UTC, so the Date instants are shown and typed as UTC to match the
		// label below.
		afterDateEditor.getFormat().setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
		afterSpinner.setEditor(afterDateEditor);
		datesPanel.add(afterSpinner);
		datesPanel.add(new JLabel("and before"));
		beforeSpinner = new JSpinner(new SpinnerDateModel(new Date(), null, null, Calendar.SECOND));
		beforeSpinner.addChangeListener(this);
		JSpinner.DateEditor beforeDateEditor = new JSpinner.DateEditor(beforeSpinner, "yyyy-MM-dd HH:mm:ss");
		beforeDateEditor.getFormat().setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
		beforeSpinner.setEditor(beforeDateEditor);
		datesPanel.add(beforeSpinner);
		datesPanel.add(new JLabel("UTC"));
		
		JPanel waypointSelectionPanel = new JPanel(new BorderLayout());
		waypointSelectionPanel.add(outputFormatPanel, BorderLayout.NORTH);
		waypointSelectionPanel.add(datesPanel, BorderLayout.SOUTH);
		
		JPanel outputSelectionPanel = new JPanel(new BorderLayout());
		outputSelectionPanel.add(waypointSelectionPanel, BorderLayout.NORTH);
		outputSelectionPanel.add(outputFormatPanel, BorderLayout.SOUTH);
		
		JPanel optionsPanel = new JPanel(new BorderLayout());
		
		optionsPanel.add(inputSelectionPanel, BorderLayout.NORTH);
		optionsPanel.add(outputSelectionPanel, BorderLayout.SOUTH);
		
		add(optionsPanel, BorderLayout.NORTH);
		add(cards, BorderLayout.CENTER);
		add(saveButton, BorderLayout.SOUTH);
		
		// Runs once at startup with no waypoints, which disables the spinners and the Save button.
		waypointsChanged();
	}
	
	
	public void actionPerformed(ActionEvent ev) {
		if (ev.getSource() == clearButton) {
			waypoints.clear();
			waypointsChanged();
		} else if (ev.getSource() == fetchFromDeviceButton) {
			AD850Frame.communicator.requestDataLog();
		} else if (ev.getSource() == openButton) {
			// The dialog repeats until the user cancels or a file loads; after a failed load an
			// error is shown and the chooser opens again.
			fileChooser.resetChoosableFileFilters();
			fileChooser.setAcceptAllFileFilterUsed(true);
			fileChooser.addChoosableFileFilter(inputFileFilter);
			boolean keepAsking = true;
			while (keepAsking) {
				int returnVal = fileChooser.showOpenDialog((JButton) ev.getSource());
		        if (returnVal != JFileChooser.APPROVE_OPTION) {
		        	keepAsking = false;
		        } else {
		        	File file = fileChooser.getSelectedFile();
		        	keepAsking = !processFile(file);
		        	if (keepAsking) {
		        		JOptionPane.showMessageDialog(this, "Could not load waypoints from file\n" + file.getAbsolutePath(), "Error loading waypoints", JOptionPane.ERROR_MESSAGE);
		        	}
		        }
		    }
			// Runs even after a cancel, which just recomputes the range from the unchanged list.
			waypointsChanged();
		} else if (ev.getSource() == writersComboBox) {
			if (activeWriter != writersComboBox.getSelectedItem()) {
				if (writersComboBox.getSelectedItem() instanceof AbstractWaypointWriter) {
					activeWriter = (AbstractWaypointWriter) writersComboBox.getSelectedItem();
					cardsLayout.show(cards, activeWriter.toString());
				}
			}
		} else if (ev.getSource() == saveButton) {
			if (activeWriter != null) {
				// Sorted in place by Waypoint's own ordering before the active writer receives the
				// list.
				Collections.sort(waypointsSelected);
				activeWriter.saveWaypoints(waypointsSelected);
			}
		}
	}

	public void communicatorEventHappened(CommunicatorEvent ev) {
		// Only AVAILABLE enables the device button; BUSY and DISCONNECTED both disable it.
		if (ev.eventType == CommunicatorEvent.AVAILABLE) {
			fetchFromDeviceButton.setEnabled(true);
		} else if (ev.eventType == CommunicatorEvent.BUSY) {
			fetchFromDeviceButton.setEnabled(false);
		} else if (ev.eventType == CommunicatorEvent.DISCONNECTED) {
			fetchFromDeviceButton.setEnabled(false);
		} else if (ev.eventType == CommunicatorEvent.LOGDATA_RECEIVED) {
			// data log received from the device
			if (!processData((byte[]) ev.data)) {
				JOptionPane.showMessageDialog(this, "Could not process data received from device", "Data error", JOptionPane.ERROR_MESSAGE);
			}
			// Refreshes the display even on failure; processData adds nothing from a buffer it
			// rejects.
			waypointsChanged();
		}
	}
	
	/**
	 * Returns true when the text header matches or the binary data decodes fully, false otherwise;
	 * text lines that fail to parse are skipped, so a file with the header but no good lines still
	 * counts as loaded.
	 */
	private boolean processFile(File file) {
		try {
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;
			
			line = br.readLine();
			
			Waypoint prevWpt = null;
			
			// The first line must equal this header exactly; any other first line makes the file
			// be read again as binary.
			if (line != null && line.equals("WNO TOW Time Date DECEF_X DECEF_Y DECEF_Z ECEF_X ECEF_Y ECEF_Z Speed Longitude Latitude Altitude")) {
				// AD-850 log file?
				while ((line = br.readLine()) != null) {
					try {
						// Fields split on single spaces; indices 2, 3 and 11 onward are not
						// parsed, and absolute positions come from the ECEF columns.
						String[] pieces = line.split(" ");
						int wno = Integer.parseInt(pieces[0]);
						int tow = Integer.parseInt(pieces[1]);
						int decef_x = Integer.parseInt(pieces[4]);
						int decef_y = Integer.parseInt(pieces[5]);
						int decef_z = Integer.parseInt(pieces[6]);
						int ecef_x = Integer.parseInt(pieces[7]);
						int ecef_y = Integer.parseInt(pieces[8]);
						int ecef_z = Integer.parseInt(pieces[9]);
						int speed = Integer.parseInt(pieces[10]);
						
						// The first line is short format; later lines are long format when the
						// change from the previous absolute position differs from the stored delta
						// columns, for example x 1000 after 990 with delta 10 stays short.
						boolean isLongFormat = (prevWpt != null && (ecef_x - prevWpt.ecef_x != decef_x || ecef_y - prevWpt.ecef_y != decef_y || ecef_z - prevWpt.ecef_z != decef_z));
						
						Waypoint wpt = new Waypoint(wno, tow, ecef_x, ecef_y, ecef_z, speed, isLongFormat);
						waypoints.add(wpt);
						prevWpt = wpt;
					} catch (NumberFormatException | NullPointerException | ArrayIndexOutOfBoundsException e) { /* do not handle */ }
				}
				br.close();

				return true;
			} else {
				br.close();
			}
			
			long length = file.length();
			if (length > Integer.MAX_VALUE) {
				return false;
			}
			
			// The whole file is read into memory, which is why lengths above Integer.MAX_VALUE are
			// rejected first.
			byte[] bytes = new byte[(int) length];
			
			try {
				InputStream is = new FileInputStream(file);
				int numRead = 0;
				int offset = 0;
				// A read may fill only part of the array, so it loops until the array is full or
				// the stream ends with -1.
				while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length-offset)) >= 0) {
					offset += numRead;
				}
				is.close();
			} catch (FileNotFoundException e) { /* do not handle */
			} catch (IOException e) { /* do not handle */ }
			
			return processData(bytes);
			
		} catch (FileNotFoundException e) {} catch (IOException e) {}

		return false;
	}

	/**
	 * Decodes a packed log into waypoints all-or-nothing: an unknown record type, a truncated
	 * record, or a half form with no prior record in this buffer rejects the whole buffer. An
	 * empty array returns true and adds nothing.
	 */
	private boolean processData(byte[] data) {
		int offset = 0;
		Vector<Waypoint> waypointsInData = new Vector<>();

		boolean result = true;
		
		while (offset < data.length) {
			// The top two bits of the first byte give the record kind: 0x40 is an 18-byte complete
			// form, 0x80 an 8-byte half form.
			int storedLocationType = data[offset] & 0xC0;

			Waypoint waypoint = null;

			if (storedLocationType == 0x40 && offset + 18 <= data.length) {
				// complete form = 18 bytes
				if (((data[0 + offset] >> 2) & 0xF) != 0) {
					System.err.println("Bits at offset 2, 3, 4, or 5 of complete form are not 0, offset = " + offset);
				}
				if (((data[2 + offset] >> 2) & 0x03) != 0) {
					System.err.println("Bits at offset 20 or 21 of complete form are not 0, offset = " + offset);
				}
				
				int speed = ((data[0+offset] & 0x3) << 8) | ((data[1+offset]) & 0xFF);
				
				int wno = (data[2+offset] & 0x3) << 8 | ((data[3+offset]) & 0xFF);
				// The ten bits are offset by 1024, so a stored week 5 becomes week 1029.
				wno = wno + 1024;

				// Twenty bits: byte 4 is the top eight, byte 5 the middle eight, and the upper
				// nibble of byte 2 the lowest four; bytes 0x01, 0x02 and 0x30 give 4096 + 32 + 3 =
				// 4131.
				int tow = ((data[4+offset]) & 0xFF) << 12 | ((data[5+offset]) & 0xFF) << 4
						| ((data[2+offset]) & 0xFF) >>> 4;
				// A signed 32-bit value whose words are stored high word first: bytes 8, 9, 6, 7
				// form it from most to least significant; the sign bits of byte 8 are shifted out
				// above bit 31.
				int ecef_x = ((data[8 + offset] << 8) | ((data[9 + offset]) & 0xFF)) << (16) | ((data[6 + offset]) & 0xFF)
						<< 8 | ((data[7 + offset]) & 0xFF);
				int ecef_y = ((data[12 + offset] << 8) | ((data[13 + offset]) & 0xFF)) << (16) | ((data[10 + offset]) & 0xFF)
						<< 8 | ((data[11 + offset]) & 0xFF);
				int ecef_z = ((data[16 + offset] << 8) | ((data[17 + offset]) & 0xFF)) << (16) | ((data[14 + offset]) & 0xFF)
						<< 8 | ((data[15 + offset]) & 0xFF);

				waypoint = new Waypoint(wno, tow, ecef_x, ecef_y, ecef_z, speed, true);
				
				offset += 18;
			} else if (storedLocationType == 0x80 && offset + 8 <= data.length && waypointsInData.size() > 0) {
				// half form = 8 bytes, relative to the previous waypoint
				if (((data[0 + offset] >> 2) & 0xF) != 0) {
					System.err.println("Bits at offset 2, 3, 4, or 5 of half form are not 0, offset = " + offset);
				}
				if (((data[6 + offset] >> 2) & 0x03) != 0) {
					System.err.println("Bits at offset 52 or 53 of complete form are not 0, offset = " + offset);
				}

				Waypoint prevPoint = waypointsInData.get(waypointsInData.size()-1);
				
				int speed = (data[0 + offset] & 0x3) << 8 | ((data[1 + offset]) & 0xFF);
				int wno = prevPoint.wno;
				// The time step is an unsigned 16-bit value added to the previous record's time of
				// week.
				int tow = prevPoint.tow + (((data[2+offset]) & 0xFF) << 8 | ((data[3+offset]) & 0xFF));
				
				// 604800 is the number of seconds in a week; 604700 plus 200 gives 604900, so the
				// week goes up by one and the time becomes 100.
				if (tow >= 604800) {
					wno = wno + 1;
					tow = tow - 604800;
				}
				
				// Each delta is nine magnitude bits with a separate sign bit; XOR with 0 or -1
				// inverts every bit when the sign is set, so magnitude 1 with its sign set becomes
				// -2.
				int decef_x = (((data[4 + offset] & 0x7F) << 2) | (((data[5 + offset]) & 0xFF) >>> 6)) ^ (data[4 + offset] >> 7);
				// The y delta takes bits 4 to 6 of byte 6 as its top bits and the low six bits of
				// byte 5, with its sign in the top bit of byte 6.
				int decef_y = (((data[6 + offset] & 0x70) << 2) | ((data[5 + offset]) & 0x3F)) ^ (data[6 + offset] >> 7);
				// Bit 1 of byte 6 is moved to bit 31 and shifted back arithmetically, giving 0 or
				// -1 as the sign mask for the z delta.
				int decef_z = ((data[6 + offset] & 0x01) << 8 | ((data[7 + offset]) & 0xFF)) ^ (((data[6 + offset] & 0x02) << 30) >> 31);
				
				int ecef_x = prevPoint.ecef_x + decef_x;
				int ecef_y = prevPoint.ecef_y + decef_y;
				int ecef_z = prevPoint.ecef_z + decef_z;
				
				waypoint = new Waypoint(wno, tow, ecef_x, ecef_y, ecef_z, speed, false);

				offset += 8;
			} else {
				// unknown or truncated record
				result = false;
				break;
			}

			if (waypoint != null) {
				waypointsInData.add(waypoint);
			}

		}
		
		if (result) {
			// Waypoints reach the shared list only after the whole buffer has decoded.
			waypoints.addAll(waypointsInData);
		} else {
			// don't add any waypoints in case of error
			waypointsInData.clear();
		}
		
		return result;
	}

	@SuppressWarnings("synthetic-access")
	private class InputFileFilter extends FileFilter {

		@Override
		public boolean accept(File file) {
			// Directories are accepted so the user can move through folders in the chooser.
			if (file.isDirectory()) {
				return true;
			}
			String s = file.getName();
			int i = s.lastIndexOf('.');
			// The extension test ignores case; a dot at index 0 or at the end of the name does not
			// count as an extension.
			if (i > 0 && i < s.length() - 1 && (s.substring(i + 1).toLowerCase().equals("logg") || s.substring(i + 1).toLowerCase().equals("log"))) {
				return true;
			}
			return false;
		}

		@Override
		public String getDescription() {
			return ".log or .logg files";
		}

	}
	
	/**
	 * Resets both spinners to the earliest and latest waypoint times, so any range the user chose
	 * is lost on each load or clear. Setting a spinner's value can fire stateChanged, and the
	 * direct call at the end also covers the case where neither value changed.
	 */
	private void waypointsChanged() {
		waypointsFoundLabel.setText("" + waypoints.size());
		if (waypoints.size() > 0) {
			Date minDate = waypoints.get(0).utcDate, maxDate = waypoints.get(0).utcDate;
			for (Waypoint w : waypoints) {
				if (minDate.after(w.utcDate)) {
					minDate = w.utcDate;
				}
				if (maxDate.before(w.utcDate)) {
					maxDate = w.utcDate;
				}
			}
			beforeSpinner.getModel().setValue(maxDate);
			afterSpinner.getModel().setValue(minDate);
			afterSpinner.setEnabled(true);
			beforeSpinner.setEnabled(true);
		} else {
			afterSpinner.setEnabled(false);
			beforeSpinner.setEnabled(false);
		}
		selectedWaypointsChanged();
	}
	
	@SuppressWarnings("boxing")
	private void selectedWaypointsChanged() {
		waypointsSelected.clear();
		for (Waypoint wpt : waypoints) {
			// Both ends are inclusive: with a range from 10:00:00 to 10:05:00, waypoints at
			// exactly 10:00:00 and 10:05:00 are kept.
			if (!wpt.utcDate.before((Date) afterSpinner.getValue()) && !wpt.utcDate.after((Date) beforeSpinner.getValue())) {
				waypointsSelected.add(wpt);
			}
		}
		waypointsSelectedLabel.setText("(" + waypointsSelected.size() + " selected in range)");
		// Save stays disabled while the range holds no waypoints.
		saveButton.setEnabled(waypointsSelected.size() > 0);
	}

	/**
	 * Either spinner changing rebuilds the selection; the waypoint list itself is not touched.
	 */
	public void stateChanged(ChangeEvent ev) {
		selectedWaypointsChanged();
	}

}
