package nl.talravan.ad850.communicator;

/**
 * A class containing a communicator event.
 *
 */
public class CommunicatorEvent {
    /**
     * A disconnection happened.
     */
    public static final int DISCONNECTED = 0;
    /**
     * The communicator is busy. No data has been sent.
     */
    public static final int BUSY = 1;
    /**
     * The communicator is available. Data has been sent.
     */
    public static final int AVAILABLE = 2;
    /**
     * The communicator timed out after a request.
     */
    public static final int REQUEST_TIMED_OUT = 3;
    /**
     * The communicator could not send a request.
     */
    public static final int REQUEST_FAILED = 4;
    /**
     * Used for both sending and receiving: checksum did not match the data.
     */
    public static final int RECEIVED_MESSAGE_CHECKSUM_ERROR = 5;
    /**
     * Receiving the configuration is completed.
     */
    public static final int CONFIGURATION_STATUS = 6;
    /**
     * Sending the configuration is completed.
     */
    public static final int CONFIGURATION_HAS_BEEN_SET = 7;
    /**
     * Erasing the AD850 has completed.
     */
    public static final int LOG_CLEARED = 8;
    /**
     * A data log sector is being requested. Used for displaying progress.
     */
    public static final int LOGDATA_TRYING_SECTOR = 9;
    /**
     * A sector request has timed out, retrying. Used for displaying progress.
     */
    public static final int LOGDATA_RETRYING_SECTOR = 10;
    /**
     * All the data has been received.
     */
    public static final int LOGDATA_RECEIVED = 11;
    /**
     * There has been a failed request of a data sector.
     */
    public static final int LOGDATA_FAILED = 12;
    
    /**
     * The current event type
     */
    public final int eventType;
    /**
     * Data associated with the event.
     */
    public final Object data;
    
    /**
     * Creates a new event.
     *
     * @param eventType one of the event type constants of this class
     * @param data data associated with the event
     */
    CommunicatorEvent(int eventType, Object data) {
        // The constructor is package-private, so only classes in this package create events.
        // eventType is stored without checking it against the constants above. data is a plain
        // Object that may be null, so a listener must know for each event type what to cast it to.
        this.eventType = eventType;
        this.data = data;
    }
}
