/*
 * Starts the program through AD850Frame.main, then searches the component tree of the showing
 * window titled AD850 for a Connect button, a port list whose first entry is not the
 * driver-failure text, and the two tabs in order.
 */
package nl.talravan.ad850.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.Frame;

import javax.swing.JComboBox;
import javax.swing.JTabbedPane;

import org.junit.Test;

public class AD850FrameTest {
	@Test
	public void mainOpensTheWindowWithPortsAndTabs() throws Exception {
		AD850Frame.main(new String[0]);
		Frame frame = null;
		// If several showing frames share the title, the last one found is kept.
		for (Frame f : Frame.getFrames()) {
			if (f.isShowing() && "AD850".equals(f.getTitle())) {
				frame = f;
			}
		}
		assertNotNull(frame);
		assertNotNull(DataLogPanelTest.find(frame, javax.swing.JButton.class, b -> "Connect".equals(b.getText())));
		// the serial library's native part has loaded and listed the ports
		assertNotEquals("Driver not loaded", DataLogPanelTest.find(frame, JComboBox.class, c -> true).getItemAt(0));
		JTabbedPane tabs = DataLogPanelTest.find(frame, JTabbedPane.class, t -> true);
		assertEquals("Device configuration", tabs.getTitleAt(0));
		assertEquals("Log processing", tabs.getTitleAt(1));
	}
}
