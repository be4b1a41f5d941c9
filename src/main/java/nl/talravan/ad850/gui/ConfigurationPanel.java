/*
 * Builds a Swing panel that edits and shows the AD-850 logging limits, working through the shared
 * communicator held statically by AD850Frame. The constructor registers the panel as a
 * communicator listener, disables its three buttons and lays out six spinners, each next to a
 * label that shows the value the device last reported. Button clicks reach actionPerformed, which
 * turns them into clearLog, requestCurrentConfiguration or requestConfigurationChange calls.
 * Replies come back through communicatorEventHappened, which enables or disables the buttons and
 * fills the labels. After a CONFIGURATION_HAS_BEEN_SET event it asks for the configuration again,
 * so a successful change ends with a fresh status display.
 */
package nl.talravan.ad850.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import nl.talravan.ad850.communicator.Communicator;
import nl.talravan.ad850.communicator.CommunicatorEvent;
import nl.talravan.ad850.communicator.CommunicatorListener;

/**
 * Panel that shows the current configuration and state of the AD-850. The
 * user can set the time/distance/velocity limits and whether logging is
 * enabled, fetch the device status, and clear the data log.
 *
 */
class ConfigurationPanel  extends JPanel implements CommunicatorListener, ActionListener {
	private static final long serialVersionUID = 20070302L;
	
	private final JButton clearLogButton = new JButton("Clear data log");
	
	private final JButton fetchConfigurationStatusButton = new JButton("Get device status");

	/**
	 * These labels show the device-reported limits in parentheses beside the matching spinner;
	 * they start as "?" placeholders and return to them on DISCONNECTED.
	 */
	private final JLabel minT 		= new JLabel("(? sec)");
	private final JLabel maxT 		= new JLabel("(? sec)");
	private final JLabel minV 		= new JLabel("(? km/h)");
	private final JLabel maxV 		= new JLabel("(? km/h)");
	private final JLabel minD 		= new JLabel("(? m)");
	private final JLabel maxD 		= new JLabel("(? m)");
	/**
	 * Shown as "available/total", e.g. 12 available of 64 total gives "12/64"; activeSector below
	 * is shown as "sector@offset".
	 */
	private final JLabel sectors 	= new JLabel("?/?");
	private final JLabel activeSector = new JLabel("?@?");
	/**
	 * Shows the device's enabled flag as "(on)" or "(off)"; only a CONFIGURATION_STATUS event
	 * changes its text.
	 */
	private final JLabel loggingEnabled = new JLabel("(?)");
	
	/**
	 * Each model starts with an upper bound of 100; the constructor raises it to Integer.MAX_VALUE
	 * and sets the start value. minT keeps a lower bound of 1, the others 0.
	 */
	private final JSpinner minTSpinner 		= new JSpinner(new SpinnerNumberModel(1, 1, 100, 1));
	private final JSpinner maxTSpinner 		= new JSpinner(new SpinnerNumberModel(0, 0, 100, 1));
	private final JSpinner minDSpinner 		= new JSpinner(new SpinnerNumberModel(0, 0, 100, 1));
	private final JSpinner maxDSpinner 		= new JSpinner(new SpinnerNumberModel(0, 0, 100, 1));
	private final JSpinner minVSpinner 		= new JSpinner(new SpinnerNumberModel(0, 0, 100, 1));
	private final JSpinner maxVSpinner 		= new JSpinner(new SpinnerNumberModel(0, 0, 100, 1));
	private final JCheckBox loggingEnabledCheckbox = new JCheckBox("Enable logging", false);
	
	private final JButton setConfigurationButton = new JButton("Set configuration");
	
	ConfigurationPanel() {
		// Dereferences the static communicator, so AD850Frame.communicator must exist before this
		// panel is built; from here on the panel receives its events.
		AD850Frame.communicator.addCommunicatorListener(this);

		setLayout(new GridBagLayout());
		
		this.clearLogButton.addActionListener(this);
		
		this.fetchConfigurationStatusButton.addActionListener(this);

		this.setConfigurationButton.addActionListener(this);
		
		// The buttons stay disabled until the communicator sends AVAILABLE, so no request can be
		// made before a connection exists.
		toggleUserInputFields(false);
		
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.PAGE_START;
		gbc.fill = GridBagConstraints.BOTH;
		
		SpinnerNumberModel minTmodel = ((SpinnerNumberModel)minTSpinner.getModel());
		// Without raising the bound from 100, start values such as 3600 for maxT would lie outside
		// the model's range.
		minTmodel.setMaximum(Integer.MAX_VALUE);
		minTmodel.setValue(60);
		SpinnerNumberModel maxTmodel = ((SpinnerNumberModel)maxTSpinner.getModel());
		maxTmodel.setMaximum(Integer.MAX_VALUE);
		maxTmodel.setValue(3600);
		SpinnerNumberModel minDmodel = ((SpinnerNumberModel)minDSpinner.getModel());
		minDmodel.setMaximum(Integer.MAX_VALUE);
		minDmodel.setValue(10);
		SpinnerNumberModel maxDmodel = ((SpinnerNumberModel)maxDSpinner.getModel());
		maxDmodel.setMaximum(Integer.MAX_VALUE);
		maxDmodel.setValue(20);
		SpinnerNumberModel minVmodel = ((SpinnerNumberModel)minVSpinner.getModel());
		minVmodel.setMaximum(Integer.MAX_VALUE);
		minVmodel.setValue(0);
		SpinnerNumberModel maxVmodel = ((SpinnerNumberModel)maxVSpinner.getModel());
		maxVmodel.setMaximum(Integer.MAX_VALUE);
		maxVmodel.setValue(5);
		
		// Columns 0 to 2 hold the max limits (word, spinner, reported value), column 3 a single
		// "or", columns 5 to 7 the min limits; rows 1 and 3 hold connective words spanning three
		// columns, and row 5 the logging controls.
		JPanel leftPanel = new JPanel(new GridBagLayout());

		// top
		gbc.gridx = 0; gbc.gridy = 0;
		// The one constraints object is reused for every add in all three panels, so each field
		// that differs must be set again; any value left alone carries over to the next component.
		gbc.weightx = 0.0; gbc.fill = GridBagConstraints.BOTH; gbc.gridwidth = 1;
		leftPanel.add(new JLabel("After"), gbc);
		gbc.gridx = 1; gbc.gridy = 0;
		gbc.weightx = 0.0; gbc.fill = GridBagConstraints.BOTH; gbc.gridwidth = 1;
		leftPanel.add(maxTSpinner, gbc);
		gbc.gridx = 2; gbc.gridy = 0;
		gbc.weightx = 0.0; gbc.fill = GridBagConstraints.BOTH; gbc.gridwidth = 1;
		leftPanel.add(maxT, gbc);

		// middle top
		gbc.gridx = 0; gbc.gridy = 1;
		gbc.weightx = 0.0; gbc.fill = GridBagConstraints.NONE; gbc.gridwidth = 3;
		leftPanel.add(new JLabel("or"), gbc);

		// middle middle
		gbc.gridx = 0; gbc.gridy = 2;
		gbc.weightx = 0.0; gbc.fill = GridBagConstraints.BOTH; gbc.gridwidth = 1;
		leftPanel.add(new JLabel("Further"), gbc);
		gbc.gridx = 1; gbc.gridy = 2;
		gbc.weightx = 0.0; gbc.fill = GridBagConstraints.BOTH; gbc.gridwidth = 1;
		leftPanel.add(maxDSpinner, gbc);
		gbc.gridx = 2; gbc.gridy = 2;
		gbc.weightx = 0.0; gbc.fill = GridBagConstraints.BOTH; gbc.gridwidth = 1;
		leftPanel.add(maxD, gbc);

		// middle middle
		gbc.gridx = 0; gbc.gridy = 3;
		gbc.weightx = 0.0; gbc.fill = GridBagConstraints.NONE; gbc.gridwidth = 3;
		leftPanel.add(new JLabel("or"), gbc);

		// middle bottom
		gbc.gridx = 0; gbc.gridy = 4;
		gbc.weightx = 0.0; gbc.fill = GridBagConstraints.BOTH; gbc.gridwidth = 1;
		leftPanel.add(new JLabel("Faster"), gbc);
		gbc.gridx = 1; gbc.gridy = 4;
		gbc.weightx = 0.0; gbc.fill = GridBagConstraints.BOTH; gbc.gridwidth = 1;
		leftPanel.add(maxVSpinner, gbc);
		gbc.gridx = 2; gbc.gridy = 4;
		gbc.weightx = 0.0; gbc.fill = GridBagConstraints.BOTH; gbc.gridwidth = 1;
		leftPanel.add(maxV, gbc);

		// The central "or" gets 30 pixels of padding on each side and spans rows 0 to 4; the reset
		// afterwards keeps later cells from inheriting the padding, height and centring.
		gbc.insets = new Insets(0, 30, 0, 30);
		gbc.gridheight = 5;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.gridx = 3; gbc.gridy = 0;
		gbc.weightx = 0.0; gbc.fill = GridBagConstraints.NONE; gbc.gridwidth = 1;
		leftPanel.add(new JLabel("or"), gbc);
		gbc.insets = new Insets(0, 0, 0, 0);
		gbc.gridheight = 1;
		gbc.anchor = GridBagConstraints.PAGE_START;
		
		gbc.gridx = 5; gbc.gridy = 0;
		gbc.weightx = 0.0; gbc.fill = GridBagConstraints.BOTH; gbc.gridwidth = 1;
		leftPanel.add(new JLabel("After"), gbc);
		gbc.gridx = 6; gbc.gridy = 0;
		gbc.weightx = 0.0; gbc.fill = GridBagConstraints.BOTH; gbc.gridwidth = 1;
		leftPanel.add(minTSpinner, gbc);
		gbc.gridx = 7; gbc.gridy = 0;
		gbc.weightx = 0.0; gbc.fill = GridBagConstraints.BOTH; gbc.gridwidth = 1;
		leftPanel.add(minT, gbc);

		// middle top
		gbc.gridx = 5; gbc.gridy = 1;
		gbc.weightx = 0.0; gbc.fill = GridBagConstraints.NONE; gbc.gridwidth = 3;
		leftPanel.add(new JLabel("and"), gbc);

		// middle middle
		gbc.gridx = 5; gbc.gridy = 2;
		gbc.weightx = 0.0; gbc.fill = GridBagConstraints.BOTH; gbc.gridwidth = 1;
		leftPanel.add(new JLabel("Further"), gbc);
		gbc.gridx = 6; gbc.gridy = 2;
		gbc.weightx = 0.0; gbc.fill = GridBagConstraints.BOTH; gbc.gridwidth = 1;
		leftPanel.add(minDSpinner, gbc);
		gbc.gridx = 7; gbc.gridy = 2;
		gbc.weightx = 0.0; gbc.fill = GridBagConstraints.BOTH; gbc.gridwidth = 1;
		leftPanel.add(minD, gbc);

		// middle middle
		gbc.gridx = 5; gbc.gridy = 3;
		gbc.weightx = 0.0; gbc.fill = GridBagConstraints.NONE; gbc.gridwidth = 3;
		leftPanel.add(new JLabel("and"), gbc);

		// middle bottom
		gbc.gridx = 5; gbc.gridy = 4;
		gbc.weightx = 0.0; gbc.fill = GridBagConstraints.BOTH; gbc.gridwidth = 1;
		leftPanel.add(new JLabel("Faster"), gbc);
		gbc.gridx = 6; gbc.gridy = 4;
		gbc.weightx = 0.0; gbc.fill = GridBagConstraints.BOTH; gbc.gridwidth = 1;
		leftPanel.add(minVSpinner, gbc);
		gbc.gridx = 7; gbc.gridy = 4;
		gbc.weightx = 0.0; gbc.fill = GridBagConstraints.BOTH; gbc.gridwidth = 1;
		leftPanel.add(minV, gbc);
		
		// Holds the logging checkbox, the reported logging state and the set button; only the
		// button has weightx 1.0, so it takes the spare width.
		JPanel bottomLeftPanel = new JPanel(new GridBagLayout());
		gbc.gridx = 0; gbc.gridy = 0;
		gbc.weightx = 0.0; gbc.fill = GridBagConstraints.BOTH; gbc.gridwidth = 1;
		bottomLeftPanel.add(this.loggingEnabledCheckbox, gbc);
		gbc.gridx = 1; gbc.gridy = 0;
		gbc.weightx = 0.0; gbc.fill = GridBagConstraints.BOTH; gbc.gridwidth = 1;
		bottomLeftPanel.add(this.loggingEnabled, gbc);
		gbc.gridx = 2; gbc.gridy = 0;
		gbc.weightx = 1.0; gbc.fill = GridBagConstraints.BOTH; gbc.gridwidth = 1;
		bottomLeftPanel.add(this.setConfigurationButton, gbc);
		
		gbc.gridx = 0; gbc.gridy = 5;
		// REMAINDER makes the logging row span every column of both limit groups.
		gbc.weightx = 1.0; gbc.fill = GridBagConstraints.BOTH; gbc.gridwidth = GridBagConstraints.REMAINDER;
		leftPanel.add(bottomLeftPanel, gbc);
		
		// weightx is still 1.0 from the logging row, so the sector labels in rows 0 and 1 also
		// share spare width.
		gbc.anchor = GridBagConstraints.LINE_START;
		gbc.fill = GridBagConstraints.BOTH;
		JPanel rightPanel = new JPanel(new GridBagLayout());
		gbc.gridx = 0; gbc.gridy = 0;
		gbc.gridwidth = 1;
		rightPanel.add(new JLabel("Available sectors:"), gbc);
		gbc.gridx = 1; gbc.gridy = 0;
		rightPanel.add(this.sectors, gbc);
		gbc.gridx = 0; gbc.gridy = 1;
		rightPanel.add(new JLabel("Active sector:"), gbc);
		gbc.gridx = 1; gbc.gridy = 1;
		rightPanel.add(this.activeSector, gbc);
		gbc.gridx = 0; gbc.gridy = 2;
		// weighty 1.0 gives the fetch button the spare height; gridwidth REMAINDER is not reset,
		// so the clear button below spans the full row as well.
		gbc.weightx = 1.0; gbc.weighty = 1.0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		rightPanel.add(this.fetchConfigurationStatusButton, gbc);
		gbc.gridx = 0; gbc.gridy = 3;
		gbc.weightx = 1.0; gbc.weighty = 0.0;
		rightPanel.add(this.clearLogButton, gbc);
		
		gbc.anchor = GridBagConstraints.PAGE_START;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridwidth = 1;
		gbc.gridx = 0; gbc.gridy = 0;
		// The limit panel takes all spare width while the status panel keeps its preferred width;
		// weighty is 0.0 for both, carried over from the clear button.
		gbc.weightx = 1.0;		
		add(leftPanel, gbc);
		gbc.gridx = 1; gbc.gridy = 0;
		gbc.weightx = 0.0;
		add(rightPanel, gbc);
	}
	
	/**
	 * Dispatches on the event type; BUSY and AVAILABLE only switch the buttons, so each request
	 * disables them until the communicator is free again.
	 */
	public void communicatorEventHappened(CommunicatorEvent ev) {
		if (ev.eventType == CommunicatorEvent.BUSY) {
			toggleUserInputFields(false);
		} else if (ev.eventType == CommunicatorEvent.AVAILABLE) {
			toggleUserInputFields(true);
		} else if (ev.eventType == CommunicatorEvent.DISCONNECTED) {
			// A disconnect disables the buttons and restores the placeholder texts set at
			// construction.
			toggleUserInputFields(false);
			this.minT.setText("(? sec)");
			this.maxT.setText("(? sec)");
			this.minV.setText("(? km/h)");
			this.maxV.setText("(? km/h)");
			this.minD.setText("(? m)");
			this.maxD.setText("(? m)");
			this.sectors.setText("?/?");
			this.activeSector.setText("?@?");
		} else if (ev.eventType == CommunicatorEvent.CONFIGURATION_STATUS) {
			// The cast requires CONFIGURATION_STATUS events to carry a Communicator.Configuration;
			// any other data type throws ClassCastException here.
			Communicator.Configuration c = (Communicator.Configuration)ev.data;
			this.minT.setText("(" + c.minT + " sec)");
			this.maxT.setText("(" + c.maxT + " sec)");
			this.minV.setText("(" + c.minV + " km/h)");
			this.maxV.setText("(" + c.maxV + " km/h)");
			this.minD.setText("(" + c.minD + " m)");
			this.maxD.setText("(" + c.maxD + " m)");
			this.sectors.setText(""+c.availableSectors+"/"+c.totalSectors);
			// E.g. activeSector 3 at offset 512 shows "3@512".
			this.activeSector.setText(""+c.activeSector+"@"+c.activeSectorOffset);
			this.loggingEnabled.setText("(" + (c.enabled ? "on" : "off") + ")");
		} else if (ev.eventType == CommunicatorEvent.CONFIGURATION_HAS_BEEN_SET) {
			// fetch the current configuration again to refresh the shown state
			AD850Frame.communicator.requestCurrentConfiguration();
			
			System.out.println("log cleared");			
		}
	}	
	
	/**
	 * The source is compared by identity with the three buttons registered in the constructor;
	 * events from any other source are ignored.
	 */
	public void actionPerformed(ActionEvent ev) {
		if (ev.getSource() == this.clearLogButton) {
			// Only OK clears the log; Cancel or closing the dialog returns another option and
			// nothing is sent.
			int confirmation = JOptionPane.showConfirmDialog(this, "Really clear the data log on the AD-850?", "TITLE", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
			if (confirmation == JOptionPane.OK_OPTION) {
				AD850Frame.communicator.clearLog();
			}
			
		} else if (ev.getSource() == this.fetchConfigurationStatusButton) {
			// The reply arrives later as a CONFIGURATION_STATUS event, which fills the labels.
			AD850Frame.communicator.requestCurrentConfiguration();
			
		} else if (ev.getSource() == this.setConfigurationButton) {
			// The casts to Integer hold because every model was built and set with int values.
			int mint 	= ((Integer)this.minTSpinner.getValue()).intValue();
			int maxt 	= ((Integer)this.maxTSpinner.getValue()).intValue();
			int minv 	= ((Integer)this.minVSpinner.getValue()).intValue();
			int maxv 	= ((Integer)this.maxVSpinner.getValue()).intValue();
			int mind 	= ((Integer)this.minDSpinner.getValue()).intValue();
			int maxd 	= ((Integer)this.maxDSpinner.getValue()).intValue();
			
			// The constructor takes the limits in the order T, V, D, unlike the spinner layout;
			// swapping arguments would send values to the wrong limits.
			Communicator.Configuration configuration = new Communicator.Configuration(mint, maxt, minv, maxv, mind, maxd, this.loggingEnabledCheckbox.isSelected());
			// On success the communicator reports CONFIGURATION_HAS_BEEN_SET, which triggers a
			// status refresh in communicatorEventHappened.
			AD850Frame.communicator.requestConfigurationChange(configuration);
		}
	}
	
	/**
	 * Either enables or disables the buttons in the configuration panel.
	 */
	private void toggleUserInputFields(boolean enabled) {
		// Only the three buttons are switched; the spinners and checkbox stay editable even while
		// disconnected or busy.
		this.clearLogButton.setEnabled(enabled);
		this.fetchConfigurationStatusButton.setEnabled(enabled);
		this.setConfigurationButton.setEnabled(enabled);
	}
	
}
