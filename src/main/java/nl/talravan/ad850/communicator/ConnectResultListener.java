package nl.talravan.ad850.communicator;

/**
 * An object implementing this interface will have its connectResult method called
 * when a connection attempt has finished.
 *
 */
public interface ConnectResultListener {
	/**
	 * Codes run from 1 to 7, with no zero. AD850Frame treats INITIAL_CONNECT as success and the
	 * rest as errors.
	 */
	public static final int PORT_IN_USE = 1;
	public static final int PORT_NOT_FOUND = 2;
	public static final int PORT_NOT_SERIAL = 3;
	public static final int COULD_NOT_INSTANTIATE = 4;
	public static final int NO_DATA_RECEIVED = 5;
	public static final int NO_AD850_CONNECTED = 6;
	public static final int INITIAL_CONNECT = 7;
	
	/**
	 * Called when a connection attempt has finished.
	 * 
	 * @param result The result of the attempt, one of the constants defined in
	 * 		this interface.
	 */
	public void connectResult(final int result);
}
