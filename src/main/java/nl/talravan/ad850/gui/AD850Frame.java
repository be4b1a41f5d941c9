/*
 * Builds the main window: a warning banner, a serial-port row with a connect button, and tabs for
 * device configuration and log processing, with every instance sharing one static Communicator.
 * The button's action command switches between "connect" and "disconnect". Clicking starts an
 * attempt whose outcome arrives later in connectResult, and a DISCONNECTED event from the
 * communicator puts the controls back into their connect state. The port list is loaded at startup
 * and again after some failed connects. Closing the window disconnects and ends the process.
 */
package nl.talravan.ad850.gui;

import java.awt.Color;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import nl.talravan.ad850.communicator.Communicator;
import nl.talravan.ad850.communicator.CommunicatorEvent;
import nl.talravan.ad850.communicator.CommunicatorListener;
import nl.talravan.ad850.communicator.ConnectResultListener;

public class AD850Frame extends JFrame implements ActionListener, CommunicatorListener, ConnectResultListener {
	private static final long serialVersionUID = 20070220l;
	
	/**
	 * Static, so every instance of this class talks through the same communicator; each frame
	 * registers itself as a listener on it in the constructor.
	 */
	final static Communicator communicator = new Communicator();
	
	private final JButton connectButton = new JButton();
	private final JComboBox serialPortsComboBox = new JComboBox();
	private final Container contentPane;
	private final int minimumWidth;
	
	/**
	 * Public and static, so one chooser instance is shared wherever it is used.
	 */
	public final static JFileChooser fileChooser = new JFileChooser();
	
	public AD850Frame() {
		super();
		
		// The default close action is turned off so that the listener below can disconnect the
		// port before the process exits. Both windowClosing and windowClosed do the same thing, so
		// the disconnect happens whichever of the two events arrives.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(final WindowEvent e) {
				communicator.disconnect();
				System.exit(0);
			}
			
			public void windowClosed(final WindowEvent e) {
				communicator.disconnect();
				System.exit(0);
			}
		});
		
		communicator.addCommunicatorListener(this);
		
		setTitle("AD850");
		setName("AD850");
		
		contentPane = this.getContentPane();

		// Add main panel
		JPanel mainPanel;
		{
			mainPanel = new JPanel(new GridBagLayout());
			contentPane.add(mainPanel);
		}
		
		// One constraints object is reused for every add. Each block resets only the fields it
		// relies on, so any field left unset carries over to later adds; for example, the bottom
		// inset set for the warning panel also applies to the main panel rows.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.PAGE_START;
		gbc.fill = GridBagConstraints.HORIZONTAL;

		// Add serial panel
		JPanel serialPanel;
		{
			serialPanel = new JPanel(new GridBagLayout());
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.weightx = 0;
			gbc.weighty = 0;
			serialPanel.add(new JLabel("Serial port"), gbc);

			// If no ports are found or the native driver is missing, this call disables the
			// button, and the later setText and addActionListener calls do not enable it again.
			loadSerialPortsInComboBox();

			connectButton.setText("Connect");
			connectButton.setActionCommand("connect");
			connectButton.addActionListener(this);
			
			gbc.gridx = 1;
			gbc.weightx = 1;
			serialPanel.add(serialPortsComboBox, gbc);
			gbc.gridx = 2;
			gbc.weightx = 0;
			serialPanel.add(connectButton, gbc);
		}

		gbc.anchor = GridBagConstraints.PAGE_START;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 0;
		gbc.weighty = 0;

		// Add warning panel
		JPanel warningPanel;
		{
			warningPanel = new JPanel(new GridBagLayout());
			JLabel warningLabel = new JLabel("WARNING");
			warningLabel.setForeground(Color.RED);
			warningLabel.setFont(warningLabel.getFont().deriveFont(20.0F));
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.insets = new Insets(10, 0, 0, 0);
			warningPanel.add(warningLabel, gbc);
			JLabel warningExplanationLabel = new JLabel("Due to a buggy serial port driver used in Mac OS X, this program might cause your computer to hang.");
			gbc.gridy = 1;
			warningPanel.add(warningExplanationLabel, gbc);
			JLabel warningSaveWorkLabel = new JLabel("Please save all your work!!");
			gbc.gridy = 2;
			gbc.insets = new Insets(0, 0, 10, 0);
			warningPanel.add(warningSaveWorkLabel, gbc);
		}
		
		gbc.anchor = GridBagConstraints.PAGE_START;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 0;
		gbc.weighty = 0;
		mainPanel.add(warningPanel, gbc);

		gbc.gridy = 1;
		mainPanel.add(serialPanel, gbc);

		final JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		
		JPanel configurationPanel = new ConfigurationPanel();
		JPanel dataLogPanel = new DataLogPanel();

		tabbedPane.addTab("Device configuration", configurationPanel);
		tabbedPane.setMnemonicAt(tabbedPane.indexOfComponent(configurationPanel), KeyEvent.VK_C);
		tabbedPane.addTab("Log processing", dataLogPanel);
		tabbedPane.setMnemonicAt(tabbedPane.indexOfComponent(dataLogPanel), KeyEvent.VK_L);
		gbc.gridy = 2;
		mainPanel.add(tabbedPane, gbc);

		// Pack sizes the frame to the preferred sizes of its panels. The width read after the
		// frame is shown then becomes the minimum width.
		this.pack();
		
		this.setVisible(true);
		
		minimumWidth = this.getWidth();
		
		// Only the width is enforced: if the frame is resized narrower than minimumWidth, it snaps
		// back to that width, while the height stays free.
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent ev) {
				if (AD850Frame.this.getWidth() < minimumWidth) {
					AD850Frame.this.setSize(minimumWidth, AD850Frame.this.getHeight());
				}
			}
		});
	}
	
	public static void main(String[] args) {
		new AD850Frame();
	}
	
	/**
	 * A connect click disables both controls until connectResult or a DISCONNECTED event
	 * re-enables them. A disconnect click leaves the button disabled until the DISCONNECTED event
	 * arrives.
	 */
	public void actionPerformed(final ActionEvent ev) {
		if (ev.getActionCommand().equals("connect")) {
			serialPortsComboBox.setEnabled(false);
			connectButton.setText("Connecting...");
			connectButton.setEnabled(false);
			communicator.connect((String)serialPortsComboBox.getSelectedItem(), this);
		} else if (ev.getActionCommand().equals("disconnect")) {
			communicator.disconnect();
			connectButton.setText("Disconnecting...");
			connectButton.setEnabled(false);
		}
	}
	
	/**
	 * Each result is checked by its own if. PORT_IN_USE keeps the current list, whereas
	 * PORT_NOT_FOUND, PORT_NOT_SERIAL and COULD_NOT_INSTANTIATE also reload it, which disables the
	 * controls again if the list comes back empty. NO_DATA_RECEIVED and NO_AD850_CONNECTED only
	 * show a message and leave the controls as they are.
	 */
	public void connectResult(final int connectResult) {
		if (connectResult == PORT_IN_USE) {
			JOptionPane.showMessageDialog(contentPane, "Port unavailable", "Error", JOptionPane.ERROR_MESSAGE);
			serialPortsComboBox.setEnabled(true);
			connectButton.setText("Connect");
			connectButton.setEnabled(true);
		}
		if (connectResult == PORT_NOT_FOUND || connectResult == PORT_NOT_SERIAL) {
			JOptionPane.showMessageDialog(contentPane, "Port not found", "Error", JOptionPane.ERROR_MESSAGE);
			serialPortsComboBox.setEnabled(true);
			connectButton.setText("Connect");
			connectButton.setEnabled(true);
			loadSerialPortsInComboBox();
		}
		if (connectResult == COULD_NOT_INSTANTIATE) {
			JOptionPane.showMessageDialog(contentPane, "Could not set port parameters", "Error", JOptionPane.ERROR_MESSAGE);
			serialPortsComboBox.setEnabled(true);
			connectButton.setText("Connect");
			connectButton.setEnabled(true);
			loadSerialPortsInComboBox();
		}
		if (connectResult == INITIAL_CONNECT) {
			connectButton.setText("Disconnect");
			connectButton.setActionCommand("disconnect");
			connectButton.setEnabled(true);
		}
		if (connectResult == NO_DATA_RECEIVED) {
			JOptionPane.showMessageDialog(contentPane, "No data received from serial device", "Error", JOptionPane.ERROR_MESSAGE);
		}
		if (connectResult == NO_AD850_CONNECTED) {
			JOptionPane.showMessageDialog(contentPane, "Device connected is not an AD-850", "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Only DISCONNECTED is acted on here; all other event types are ignored by this frame.
	 */
	public void communicatorEventHappened(final CommunicatorEvent ev) {
		if (ev.eventType == CommunicatorEvent.DISCONNECTED) {
			connectButton.setActionCommand("connect");
			connectButton.setText("Connect");
			connectButton.setEnabled(true);
			serialPortsComboBox.setEnabled(true);
		}
	}

	/**
	 * Clears the list and refills it from the communicator. An empty list is shown as a single
	 * placeholder item with both controls disabled. The JVM throws UnsatisfiedLinkError when a
	 * native library cannot be linked, and that case is shown the same way with a different
	 * placeholder.
	 */
	private void loadSerialPortsInComboBox() {
		serialPortsComboBox.removeAllItems();
		try {
			final Vector<String> options = Communicator.getAvailableSerialPorts();
			if (options.size() != 0) {
				for (final String option: options) {
					serialPortsComboBox.addItem(option);
				}
			} else {
				serialPortsComboBox.addItem("No ports found");
				serialPortsComboBox.setEnabled(false);
				connectButton.setEnabled(false);
			}
		} catch (final java.lang.UnsatisfiedLinkError ex) {
			serialPortsComboBox.addItem("Driver not loaded");
			serialPortsComboBox.setEnabled(false);
			connectButton.setEnabled(false);
		}
	}
}
