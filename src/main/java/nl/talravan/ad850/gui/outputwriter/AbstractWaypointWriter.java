/*
 * Base Swing panel for waypoint writers: a subclass supplies saveWaypoints and getWriterName,
 * builds its filters with getFileFilter, and calls getOutputFile to ask the user where to save.
 * getOutputFile configures the file chooser shared with AD850Frame and loops over the save dialog.
 * On each pass it reconciles the typed extension with the chosen filter's extension and asks
 * before overwriting. It returns the accepted file, or null when the user cancels. toString yields
 * the writer name.
 */
package nl.talravan.ad850.gui.outputwriter;

import java.io.File;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

import nl.talravan.ad850.Waypoint;
import nl.talravan.ad850.gui.AD850Frame;

public abstract class AbstractWaypointWriter extends JPanel {
	public static final long serialVersionUID = 20080901L;

	/**
	 * The chooser is shared with AD850Frame, so filters from an earlier writer stay on it until
	 * the reset at the start of getOutputFile.
	 */
	private static final JFileChooser fileChooser = AD850Frame.fileChooser;

	/**
	 * Write the provided waypoints to disk
	 * 
	 * @param waypoints
	 *            the waypoints to write
	 */
	abstract public void saveWaypoints(Vector<Waypoint> waypoints);

	/**
	 * Return the name of the waypoint writer
	 * 
	 * @return The name of the waypoint writer
	 */
	abstract public String getWriterName();

	/**
	 * Get filename and extension from the user
	 * 
	 * @return The selected file, or null if saving was cancelled
	 */
	protected File getOutputFile(WaypointWriterFileFilter[] fileFilters,
			boolean useAllFileFilter) {
		fileChooser.resetChoosableFileFilters();
		fileChooser.setAcceptAllFileFilterUsed(useAllFileFilter);
		if (fileFilters != null) {
			for (FileFilter fileFilter : fileFilters) {
				fileChooser.addChoosableFileFilter(fileFilter);
			}
		}

		File outputFile = null;
		boolean keepAsking = true;
		// The loop ends only on a cancelled save dialog or an accepted file; cancelling the
		// extension question, a non-writable existing file or declining overwrite all show the
		// save dialog again.
		while (keepAsking) {
			// Reset each pass so that cancelling after a rejected choice returns null instead of
			// that rejected file.
			outputFile = null;
			int returnVal = fileChooser.showSaveDialog(this);

			if (returnVal == JFileChooser.APPROVE_OPTION) {
				String defaultWriterExtension = null;
				// Only filters made by getFileFilter carry a saving extension; the accept-all
				// filter leaves it null, so no extension is enforced.
				final FileFilter chosenFilter = fileChooser.getFileFilter();
				if (chosenFilter instanceof WaypointWriterFileFilter) {
					defaultWriterExtension = ((WaypointWriterFileFilter) chosenFilter)
							.getSavingExtension();
				}

				String enteredFileName = fileChooser.getSelectedFile()
						.getAbsolutePath();

				// Stays null when the name has no usable extension; if the filter has one it is
				// then appended, so "route" becomes "route.gpx".
				String extensionEntered = null;
				// A dot counts only after the last separator and before the last character:
				// "/tmp/track.txt" gives "txt", while "/tmp/my.dir/track" and "/tmp/track." give
				// none.
				final int i = enteredFileName.lastIndexOf('.');
				if (i > enteredFileName.lastIndexOf(File.separatorChar) && i < enteredFileName.length() - 1)
					extensionEntered = enteredFileName.substring(i + 1);

				// Example with filter "gpx" and name "route.txt": option 1 gives route.gpx, option
				// 2 keeps route.txt, option 3 gives route.txt.gpx.
				if (defaultWriterExtension != null && extensionEntered != null
						&& !defaultWriterExtension.equals(extensionEntered)) {
					Object[] options = {
							"Cancel",
							"Use ." + defaultWriterExtension,
							"Use ." + extensionEntered,
							"Use ."
									+ extensionEntered
									+ "."
									+ defaultWriterExtension };
					int n = JOptionPane.showOptionDialog(this,
							"Which extension should be used?", "Extension",
							JOptionPane.YES_NO_CANCEL_OPTION,
							JOptionPane.QUESTION_MESSAGE, null, options,
							options[0]);
					if (n == 0 || n == JOptionPane.CLOSED_OPTION)
						continue;
					if (n == 1)
						enteredFileName = enteredFileName.substring(0,
								enteredFileName.lastIndexOf('.'))
								+ "." + defaultWriterExtension;
					if (n == 3)
						enteredFileName += "." + defaultWriterExtension;
				} else if (defaultWriterExtension != null
						&& extensionEntered == null)
					enteredFileName += "." + defaultWriterExtension;

				outputFile = new File(enteredFileName);

				// An existing but non-writable file only shows an error, so keepAsking stays true
				// and the dialog reappears; "No" is the default overwrite answer.
				if (outputFile.exists()) {
					if (!outputFile.canWrite())
						JOptionPane.showMessageDialog(this, "File '"
								+ outputFile + "' is not writable",
								"File name error", JOptionPane.ERROR_MESSAGE);
					else {
						Object[] options = { "Yes", "No" };
						int n = JOptionPane.showOptionDialog(this,
								"Overwrite file " + outputFile.getName() + "?",
								"Overwrite file?",
								JOptionPane.YES_NO_OPTION,
								JOptionPane.QUESTION_MESSAGE, null, options,
								options[1]);
						if (n != 0) // No, or closed
							continue;
						keepAsking = false; // Write to existing file
					}
				} else
					keepAsking = false; // Write to new file
			} else
				keepAsking = false; // Save cancelled
		}
		return outputFile;
	}

	/**
	 * The only way for subclasses to build a filter, since its constructor is private.
	 */
	protected static final WaypointWriterFileFilter getFileFilter(
			String description, String extension) {
		return new WaypointWriterFileFilter(description, extension);
	}

	/**
	 * Directories are accepted so the user can browse; for files the suffix match is
	 * case-sensitive, so "TRACK.GPX" is not listed under "gpx".
	 */
	protected static class WaypointWriterFileFilter extends FileFilter {
		private final String extension;
		private final String description;

		private WaypointWriterFileFilter(String description, String extension) {
			this.extension = extension;
			this.description = description;
		}

		@Override
		public boolean accept(File f) {
			if (f.isDirectory())
				return true;
			return f.getAbsolutePath().endsWith("." + extension);
		}

		@Override
		public String getDescription() {
			return description;
		}

		/**
		 * Read by getOutputFile to decide which extension a saved name must end with.
		 */
		private String getSavingExtension() {
			return extension;
		}

	}

	protected static final String[] extensions = null;

	public String toString() {
		return getWriterName();
	}

}
