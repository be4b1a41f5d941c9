package nl.talravan.ad850.communicator;

/**
 * A listener to be called when a communicator event happened.
 *
 */
public interface CommunicatorListener {
	/**
	 * Called when a communicator event has happened.
	 *
	 * @param ev A CommunicatorEvent object describing the event that has happened.
	 */
	public void communicatorEventHappened(final CommunicatorEvent ev);
}
