/*
 * Drives a serial link to one device and turns its replies into listener events. connect opens the
 * port at 57600 baud, 8N1, and starts four threads: an event dispatcher, a timeout handler, an
 * input reader and an output writer. It then waits for any incoming byte and afterwards for a 0xd0
 * identification reply to the 0x45 message. Requests are OutputMessage objects that queue
 * themselves, and the writer sends one at a time while busy is false. Replies parsed by the
 * reader, timeouts and disconnects clear busy and post CommunicatorEvents, which the dispatcher
 * hands to listeners. Each connection has a fresh token in connectionRepresenter, and every loop
 * thread runs only while its own copy still matches it.
 */
package nl.talravan.ad850.communicator;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Communicates with the AD850. Class initializes communication with specific unit so can handle
 * only 1 unit.
 */
public class Communicator {
    private static final boolean DEBUG = false;

    /**
     * Held by connect while it opens the port and by disconnect's teardown, so opening and closing
     * never interleave.
     */
    private final Object serialPortLock = new Object();
    private SerialPort serialPort;

    /**
     * Set by the reader on any received byte; connect polls it for up to 5 s after starting the
     * threads.
     */
    private boolean foundIncomingData = false;
    /**
     * Set when a 0xd0 message arrives; connect waits on it, and handleMessage uses it to decide
     * whether an error about 0xd0 triggers dataUnlock.
     */
    private boolean foundAD850Identification = false;

    /**
     * Listeners are called on the dispatcher thread, never on the thread that caused the event.
     */
    private Vector<CommunicatorListener> listeners = new Vector<CommunicatorListener>();

    /**
     * Filled by OutputMessage's own constructor and by the timeout handler's requeue; the writer
     * polls it only while busy is false.
     */
    private final ConcurrentLinkedQueue<OutputMessage> pendingOutputMessages = new ConcurrentLinkedQueue<OutputMessage>();
    /**
     * The request written last and still awaiting its reply. It is cleared by a matching reply in
     * handleMessage, by the timeout handler or by disconnect, always under sentOutputMessageLock
     * except in disconnect.
     */
    private OutputMessage sentOutputMessage = null;
    private final Object sentOutputMessageLock = new Object();

    /**
     * Written by every thread of this class and by the public request methods; drained only by the
     * EventDispatcher.
     */
    private final ConcurrentLinkedQueue<CommunicatorEvent> eventQueue = new ConcurrentLinkedQueue<CommunicatorEvent>();
    /**
     * Token of the current connection; each worker thread compares its own copy with this field to
     * know when to stop.
     */
    private Object connectionRepresenter;
    /**
     * Set to a new EventDispatcher by connect; disconnect sets it to null, which lets the
     * dispatcher exit once the queue is empty.
     */
    private Runnable eventDispatcherRunnable;


    private class EventDispatcher implements Runnable {
        public void run() {
            // The loop keeps running after disconnect until the queue is empty, so a DISCONNECTED
            // event queued by disconnect still reaches listeners. Only one event is delivered per
            // 100 ms sleep, so a burst of three events takes about 300 ms.
            while (eventDispatcherRunnable == this || ! eventQueue.isEmpty()){
                CommunicatorEvent ev;
                if ((ev = eventQueue.poll()) != null) {
                    Enumeration<CommunicatorListener> stateListeners = listeners.elements();
                    while (stateListeners.hasMoreElements()) {
                        CommunicatorListener listener = stateListeners.nextElement();
                        listener.communicatorEventHappened(ev);
                    }
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {}
            }
        }
    }

    /**
     * Reads the stream one byte at a time through a step counter, in one of two modes: binary
     * frames by default, or the text-terminated data log while receivingDataLog is set.
     */
    private class InputReader implements Runnable {
        private final InputStream in;
        private final Object localConnectionRepresenter;

        public InputReader(InputStream in, Object connectionRepresenter) {
            this.in = in;
            this.localConnectionRepresenter = connectionRepresenter;
        }

        public void run() {
            byte[] received = new byte[1];
            int step = 0;
            int payloadLength = 0;
            int messageType = 0;
            int checksum = 0;
            int payloadOffset = 0;
            byte[] payload = null;
            boolean checksumOkay = false;

            // Ends when connect or disconnect replaces the token, after which the stream is
            // closed.
            while (localConnectionRepresenter == connectionRepresenter)
            {
                try {
                    // Polls available() with 10 ms sleeps instead of a blocking read, so the loop
                    // can notice the token change.
                    if (in.available() <= 0) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {}
                        continue;
                    }
                    in.read(received, 0, 1);
                } catch (IOException ex) {
                    // A read failure tears the connection down on a separate thread with listener
                    // notification, and this reader then stops.
                    disconnect(true, true);
                    break;
                }

                // The first byte of any kind ends connect's wait for incoming data.
                foundIncomingData = true;

                // In log mode every byte is buffered and step tracks a 19-byte trailer: "END", a
                // zero byte, "CHECKSUM=", three bytes taken unchecked, then LF, CR and a zero
                // byte.
                if (receivingDataLog) {
                    dataLogUnprocessedData.add(received[0]);

                    if (received[0] == 'E' && step == 0) step++;
                    else if (received[0] == 'N' && step == 1) step++;
                    else if (received[0] == 'D' && step == 2) step++;
                    else if (received[0] == 0x00 && step == 3) step++;
                    else if (received[0] == 'C' && step == 4) step++;
                    else if (received[0] == 'H' && step == 5) step++;
                    else if (received[0] == 'E' && step == 6) step++;
                    else if (received[0] == 'C' && step == 7) step++;
                    else if (received[0] == 'K' && step == 8) step++;
                    else if (received[0] == 'S' && step == 9) step++;
                    else if (received[0] == 'U' && step == 10) step++;
                    else if (received[0] == 'M' && step == 11) step++;
                    else if (received[0] == '=' && step == 12){ step++; /* No check on checksum */}
                    else if (step == 13) { step++; /* So also no check on last 3 bytes of checksum */}
                    else if (step == 14) { step++;}
                    else if (step == 15) { step++;}
                    else if (received[0] == 0x0A && step == 16) step++; // LF
                    else if (received[0] == 0x0D && step == 17) step++; // CR
                    else if (received[0] == 0x00 && step == 18) {
                        // When the trailer completes it forms the last 19 bytes of
                        // dataLogUnprocessedData, which is how handleData splits body from
                        // trailer.
                        handleData();
                        step = 0;
                    }
                    else if (dataLogUnprocessedData.size() > 4095) handleTooMuchUnprocessedData();
                    else step = received[0] == 'E' ? 1 : 0; // an 'E' may start "END" anew
                    // Log bytes never reach the binary frame parser below.
                    continue;
                }

                // Frame layout: 0xA0 0xA1, a 2-byte length, a type byte, payload, an XOR checksum,
                // CR LF. Example A0 A1 00 02 83 18 9B 0D 0A: length 2 leaves a 1-byte payload
                // {0x18}, and the checksum 0x83 ^ 0x18 = 0x9B matches. Any byte that does not fit
                // the current step resets step to 0 and is not tried again as a new 0xA0.
                if ((received[0] & 0xFF) == 0xa0 && step == 0) step = 1;
                else if ((received[0] & 0xFF) == 0xa1 && step == 1) step = 2;
                else if (step == 2) {
                    // The length is big-endian and counts the type byte as well as the payload.
                    payloadLength = (received[0] & 0xFF) << 8;
                    step = 3;
                }
                else if (step == 3) {
                    payloadLength |= (received[0] & 0xFF);
                    payloadLength--; // - messageType byte

                    // A length of 0 becomes -1 here, so that frame is dropped and parsing
                    // restarts.
                    step = payloadLength < 0 ? 0 : 4; // a frame without a messageType is dropped
                }
                else if (step == 4) {
                    messageType = received[0] & 0xFF;
                    checksumOkay = false;
                    checksum = messageType;
                    step = payloadLength > 0 ? 5 : 6; // Without payload the next byte is checksum
                    payloadOffset = 0;
                    // With payloadLength 0 this is an empty array, which handleMessage receives as
                    // is.
                    payload = new byte[payloadLength];
                }
                else if (step == 5){
                    payload[payloadOffset++] = received[0];
                    checksum ^= (received[0] & 0xFF);

                    if (payloadOffset == payloadLength) step = 6; // Next byte is checksum
                }
                else if (step == 6) {
                    // A mismatch does not stop parsing; the frame is still read up to CR LF and
                    // then reported as a checksum error.
                    if ((received[0] & 0xFF) == checksum) checksumOkay = true;
                    step = 7;
                }
                else if (step == 7 && received[0] == 0x0d) step = 8;
                else if (step == 8 && received[0] == 0x0a) {
                    // handleMessage runs on this reader thread, so its work delays reading of the
                    // next bytes.
                    if (checksumOkay) handleMessage(messageType, payload);
                    else noteChecksumError(messageType, payload);

                    step = 0;
                }
                else step = 0;
            }

            try {
                // Reached after the token changes or after a read failure.
                in.close();
            } catch (IOException e) {}
        }
    }

    /**
     * One request to the device. Creating an instance is what queues it, so callers just construct
     * it and drop the reference.
     */
    private class OutputMessage {
        public final int messageType;
        public final byte[] payload;
        /**
         * Time of the latest write; set by sent() each time the writer sends this message,
         * including resends.
         */
        private long timeSent;
        public long timeoutAt;
        private final int timeout;
        private final int retries;
        /**
         * Incremented by the timeout handler on each requeue; the message is sent at most retries
         * + 1 times.
         */
        private int retryCount = 0;

        private OutputMessage(int messageType, int[] payload, int timeout, int retries) {
            this.messageType = messageType;
            this.payload = new byte[payload.length];

            for (int i = 0; i < payload.length; i++) {
                // Only the low 8 bits of each int are kept, so 300 becomes 44 and negative values
                // from arithmetic shifts still give the right byte.
                this.payload[i] = (byte) (payload[i] & 0xFF);
            }

            this.timeout = timeout;
            this.retries = retries;

            // Adding from the constructor means the message may be taken by the writer thread as
            // soon as this line runs.
            pendingOutputMessages.add(this);
        }

        private void sent() {
            timeSent = Calendar.getInstance().getTimeInMillis();
            // A timeout of 0 or less becomes 1000 ms; for example 5000 sent at t gives a deadline
            // of t + 5000.
            timeoutAt = timeSent + (this.timeout > 0 ? this.timeout : 1000); // Set timeout to 1s if not set
        }
    }

    /**
     * Sends at most one queued request at a time and records it as sentOutputMessage until a reply
     * or a timeout clears busy.
     */
    private class OutputWriter implements Runnable {
        private final OutputStream out;
        private final Object localConnectionRepresenter;

        public OutputWriter(OutputStream out, Object connectionRepresenter) {
            this.out = out;
            this.localConnectionRepresenter = connectionRepresenter;
        }

        public void run() {
            while (localConnectionRepresenter == connectionRepresenter){
                // busy starts true and connect clears it only after data has been seen, so
                // anything queued earlier waits until then.
                if (! busy) {
                    OutputMessage outputMessage = pendingOutputMessages.poll();

                    if (outputMessage != null) {
                        // Only handleMessage, the timeout handler, the log handlers and connect
                        // clear busy; until then no further message is sent.
                        busy = true;

                        eventQueue.add(new CommunicatorEvent(CommunicatorEvent.BUSY, null));

                        int payloadLength = outputMessage.payload.length;
                        // Eight bytes of framing: two sync bytes, two length bytes, type,
                        // checksum, CR and LF. An empty 0x17 request goes out as A0 A1 00 01 17 17
                        // 0D 0A.
                        byte[] outputAsBytes = new byte[payloadLength + 8];
                        outputAsBytes[0] = (byte) 0xa0;
                        outputAsBytes[1] = (byte) 0xa1;
                        // The length field counts the type byte, hence payloadLength + 1, split
                        // high byte then low byte.
                        outputAsBytes[2] = (byte) ((payloadLength + 1) >> 8);
                        outputAsBytes[3] = (byte) ((payloadLength + 1) & 0xFF);
                        outputAsBytes[4] = (byte) (outputMessage.messageType & 0xFF);
                        // The checksum starts from the type byte and XORs each payload byte, the
                        // same rule the reader checks.
                        byte checksum = outputAsBytes[4];

                        for (int i = 0; i < payloadLength; i++) {
                            outputAsBytes[i + 5] = outputMessage.payload[i];
                            checksum ^= outputMessage.payload[i];
                            checksum &= 0xFF;
                        }

                        outputAsBytes[5 + payloadLength] = checksum;
                        outputAsBytes[6 + payloadLength] = 0x0d;
                        outputAsBytes[7 + payloadLength] = 0x0a;

                        try {
                            // The write and the recording happen under the lock that handleMessage
                            // also takes, so a quick reply cannot be checked before
                            // sentOutputMessage is set.
                            synchronized (sentOutputMessageLock){
                                out.write(outputAsBytes);
                                outputMessage.sent();
                                sentOutputMessage = outputMessage;
                            }
                        }
                        catch (IOException ex) {
                            // A write failure tears the connection down on a separate thread and
                            // ends this loop; the stream is then closed.
                            disconnect(true, true);
                            break;
                        }
                    }
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {}
            }

            try {
                out.close();
            } catch (IOException e) {}
        }
    }

    /**
     * Every 100 ms, checks whether the message awaiting a reply has passed its deadline and either
     * requeues it or gives up on it.
     */
    private class TimeoutHandler implements Runnable {
        private final Object localConnectionRepresenter;

        public TimeoutHandler(Object connectionRepresenter) {
            localConnectionRepresenter = connectionRepresenter;
        }

        public void run() {
            while (localConnectionRepresenter == connectionRepresenter) {
                synchronized (sentOutputMessageLock) {
                    long time = Calendar.getInstance().getTimeInMillis();

                    if (sentOutputMessage != null) {
                        // With timeout 5000 and retries 2, a message goes out up to three times,
                        // about 5 s apart, before REQUEST_TIMED_OUT is posted.
                        if (sentOutputMessage.timeoutAt < time) {
                            if (sentOutputMessage.retryCount < sentOutputMessage.retries) {
                                // Outputmessage has timed out, requeue it
                                sentOutputMessage.retryCount++;
                                // The retry goes to the tail of the queue, behind anything queued
                                // meanwhile, and keeps its retry count.
                                pendingOutputMessages.add(sentOutputMessage);
                                sentOutputMessage = null;
                            } else {
                                // Outputmessage timed out, remove from sending queue
                                sentOutputMessage = null;

                                eventQueue.add(new CommunicatorEvent(CommunicatorEvent.REQUEST_TIMED_OUT, null));
                                eventQueue.add(new CommunicatorEvent(CommunicatorEvent.AVAILABLE, null));
                            }

                            // Cleared in both branches so the writer can send the requeued or next
                            // message.
                            busy = false;

                        }
                    }
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {}
            }
        }
    }

    /**
     * Shared gate between the writer and all reply paths; true means a request is outstanding or
     * the link is not ready.
     */
    private boolean busy = true;

    /**
     * Switches the reader into log mode; set when the device acknowledges a 0x1b request.
     */
    private boolean receivingDataLog = false;
    /**
     * Raw bytes of the sector now arriving, trailer included.
     */
    private final Vector<Byte> dataLogUnprocessedData = new Vector<Byte>();
    /**
     * Bodies of sectors whose checksum matched, in order.
     */
    private final Vector<Byte> dataLogProcessedData = new Vector<Byte>();
    /**
     * Index of the sector to ask for next, sent as the only payload byte of a 0x1b message.
     */
    private int requestingSector = 0;
    /**
     * Failed attempts for the current sector; shared by checksum failures in handleData and
     * overflows in handleTooMuchUnprocessedData.
     */
    private int numTimesSectorRequested = 0;

    private void noteChecksumError(int messageType, byte[] payload) {
        // The frame is dropped without touching sentOutputMessage or busy, so the pending request
        // stays outstanding until the timeout handler acts.
        eventQueue.add(new CommunicatorEvent(CommunicatorEvent.RECEIVED_MESSAGE_CHECKSUM_ERROR, null));
    }

    /**
     * Handles only four cases: 0x83 acknowledgements that echo the request type, 0x84 errors, 0xd0
     * identification and 34-byte 0x94 configuration status. Any other frame is ignored and its
     * request runs into the timeout handler.
     */
    private void handleMessage(int messageType, byte[] payload) {
        if (messageType == 0x83 && payload.length == 1) {
            // data out response
            if (payload[0] != 0x00) {
                // A 0x00 acknowledgement falls outside this block and changes nothing.
                synchronized (sentOutputMessageLock){
                    // Remove pending message

                    if (payload[0] == 0x18) {
                        // Config change
                        if (sentOutputMessage != null && sentOutputMessage.messageType == 0x18){
                            sentOutputMessage = null;
                        }

                        eventQueue.add(new CommunicatorEvent(CommunicatorEvent.CONFIGURATION_HAS_BEEN_SET, null));
                        eventQueue.add(new CommunicatorEvent(CommunicatorEvent.AVAILABLE, null));

                        busy = false;
                    }

                    if (payload[0] == 0x19) {
                        // Clear log
                        if (sentOutputMessage != null && sentOutputMessage.messageType == 0x19){
                            sentOutputMessage = null;
                        }

                        eventQueue.add(new CommunicatorEvent(CommunicatorEvent.LOG_CLEARED, null));
                        eventQueue.add(new CommunicatorEvent(CommunicatorEvent.AVAILABLE, null));

                        busy = false;
                    }

                    // Unlike the other acknowledgements, busy stays true here because the sector
                    // data now streams in and handleData clears it afterwards.
                    if (payload[0] == 0x1b) {
                        //Data log
                        if (sentOutputMessage != null && sentOutputMessage.messageType == 0x1b){
                            sentOutputMessage = null;
                        }

                        dataLogUnprocessedData.clear();
                        receivingDataLog = true;
                    }
                }
            }
        }
        else if (messageType == 0x84 && payload.length == 1) {
            // Error
            synchronized (sentOutputMessageLock){
                // Remove pending message
                if (sentOutputMessage != null
                        && (payload[0] == 0 || sentOutputMessage.messageType == (payload[0] & 0xFF))){
                    sentOutputMessage = null;
                }
            }

            // An error about 0xd0 before identification leads to a new dataUnlock request instead
            // of REQUEST_FAILED and AVAILABLE events.
            if ((payload[0] & 0xFF) == 0xd0 && !foundAD850Identification){
                // Unknown command 0xd0 is data lock and the response of that is this error.
                dataUnlock();
            }
            else {
                eventQueue.add(new CommunicatorEvent(CommunicatorEvent.REQUEST_FAILED, null));
                eventQueue.add(new CommunicatorEvent(CommunicatorEvent.AVAILABLE, null));
            }

            busy = false;
        }
        else if (messageType == 0xd0) {
            synchronized (sentOutputMessageLock) {
                // The 0xd0 reply completes the pending 0x45 request.
                if (sentOutputMessage != null && sentOutputMessage.messageType == 0x45){
                    sentOutputMessage = null;
                }
            }

            // This unblocks connect's second wait.
            foundAD850Identification = true;

            eventQueue.add(new CommunicatorEvent(CommunicatorEvent.AVAILABLE, null));

            busy = false;
        }
        else if (messageType == 0x94 && payload.length == 34) {
            synchronized (sentOutputMessageLock) {
                if (sentOutputMessage != null && sentOutputMessage.messageType == 0x17){
                    sentOutputMessage = null;
                }
            }

            // Each limit is a little-endian 32-bit value with its top byte unmasked, so its sign
            // is kept. Bytes 12 to 15 of 09 00 00 00 give 9, which becomes 10 after the increment.
            int minT = (payload[15] << 24) | ((payload[14] & 0xFF) << 16) | ((payload[13] & 0xFF) << 8) | (payload[12] & 0xFF);
            // requestConfigurationChange subtracts 1 again before sending.
            minT++; // Convert from 0-index to count
            int maxT = (payload[11] << 24) | ((payload[10] & 0xFF) << 16) | ((payload[9] & 0xFF) << 8) | (payload[8] & 0xFF);
            int minD = (payload[23] << 24) | ((payload[22] & 0xFF) << 16) | ((payload[21] & 0xFF) << 8) | (payload[20] & 0xFF);
            int maxD = (payload[19] << 24) | ((payload[18] & 0xFF) << 16) | ((payload[17] & 0xFF) << 8) | (payload[16] & 0xFF);
            int minV = (payload[31] << 24) | ((payload[30] & 0xFF) << 16) | ((payload[29] & 0xFF) << 8) | (payload[28] & 0xFF);
            int maxV = (payload[27] << 24) | ((payload[26] & 0xFF) << 16) | ((payload[25] & 0xFF) << 8) | (payload[24] & 0xFF);
            boolean enabled = payload[32] == 0x01;

            // Sector counts are 16-bit little-endian values.
            int totalSector = ((payload[7] & 0xFF) << 8) | (payload[6] & 0xFF);
            int availableSector = ((payload[5] & 0xFF) << 8) | (payload[4] & 0xFF);
            // Bytes 0 to 3 pack a 20-bit sector number and a 12-bit offset. For 34 12 01 00 the
            // number is (0x01 << 4) | (0x12 >> 4) = 17 and the offset is (0x2 << 8) | 0x34 = 564.
            int activeSectorNumber = ((payload[3] & 0xFF) << 12) | ((payload[2] & 0xFF) << 4) | ((payload[1] & 0xF0) >> 4);
            int activeSectorOffset = ((payload[1] & 0x0F) << 8) | (payload[0] & 0xFF);

            Configuration configuration = new Configuration(minT, maxT, minV, maxV, minD, maxD, enabled,
                    totalSector, availableSector, activeSectorNumber, activeSectorOffset);

            eventQueue.add(new CommunicatorEvent(CommunicatorEvent.CONFIGURATION_STATUS, configuration));
            eventQueue.add(new CommunicatorEvent(CommunicatorEvent.AVAILABLE, null));

            busy = false;
        }
    }

    /**
     * Called when more than 4095 log bytes pile up without a valid trailer. It re-requests the
     * same sector after the first and second overflow, and a third abandons the whole download.
     */
    private void handleTooMuchUnprocessedData() {
        dataLogUnprocessedData.clear();
        receivingDataLog = false;
        busy = false;

        numTimesSectorRequested++;
        if (numTimesSectorRequested <= 2){
            eventQueue.add(new CommunicatorEvent(CommunicatorEvent.LOGDATA_RETRYING_SECTOR, requestingSector));
            // Retries the same sector with a 5 s timeout and one resend.
            new OutputMessage(0x1b, new int[]{requestingSector}, 5000, 1);
        }
        else {
            requestingSector = 0;
            dataLogProcessedData.clear();

            eventQueue.add(new CommunicatorEvent(CommunicatorEvent.LOGDATA_FAILED, null));

            // Queues the 0x45 message again, as connect does.
            dataUnlock();
        }
    }

    private void handleData() {
        // A buffer longer than the 19-byte trailer holds a sector body; a bare trailer means the
        // device has no more sectors.
        if (dataLogUnprocessedData.size() > 12 + 6 + 1)
        {
            // Sector received, needs checksum checking

            int size = dataLogUnprocessedData.size() - 12 - 6 - 1;
            int checksum = 0;

            // Example: a 531-byte buffer gives size 512; the XOR of those 512 bytes is compared
            // with byte 525, the first byte after "CHECKSUM=".
            for (int i = 0; i < size; i++) {
                int val = dataLogUnprocessedData.get(i) & 0xFF;
                checksum = checksum ^ val;
            }

            if (checksum == (dataLogUnprocessedData.get(size + 12 + 1) & 0xFF)){
                // Only the body is kept; the trailer is dropped.
                dataLogProcessedData.addAll(dataLogUnprocessedData.subList(0, size));

                requestingSector++;
                numTimesSectorRequested = 0;
            }
            else {
                numTimesSectorRequested++;
            }

            dataLogUnprocessedData.clear();
            receivingDataLog = false;
            busy = false;

            // A count of 0 means the sector just passed, so the next one is asked for. A count of
            // 1 repeats the same sector once. A second failure ends the download.
            if (numTimesSectorRequested == 0) {
                eventQueue.add(new CommunicatorEvent(CommunicatorEvent.LOGDATA_TRYING_SECTOR, requestingSector));

                new OutputMessage(0x1b, new int[]{requestingSector}, 5000, 1);
            }
            else if (numTimesSectorRequested == 1){
                eventQueue.add(new CommunicatorEvent(CommunicatorEvent.LOGDATA_RETRYING_SECTOR, requestingSector));

                new OutputMessage(0x1b, new int[]{requestingSector}, 5000, 1);
            }
            else {
                // Failed repeatedly to receive sector, give up.
                requestingSector = 0;
                // Sectors already collected are discarded as well.
                dataLogProcessedData.clear();

                eventQueue.add(new CommunicatorEvent(CommunicatorEvent.LOGDATA_FAILED, null));

                dataUnlock();
            }
        }
        else {
            // End of log
            byte[] data = new byte[dataLogProcessedData.size()];

            for (int i = 0; i < data.length; i++) {
                data[i] = dataLogProcessedData.get(i);
            }

            dataLogProcessedData.clear();
            dataLogUnprocessedData.clear();
            requestingSector = 0;
            numTimesSectorRequested = 0;

            // Listeners get the joined sector bodies as one byte array.
            eventQueue.add(new CommunicatorEvent(CommunicatorEvent.LOGDATA_RECEIVED, data));

            receivingDataLog = false;
            busy = false;

            dataUnlock();
        }
    }

    /**
     * notifyListeners controls whether DISCONNECTED is posted. runInThread runs the teardown on a
     * new thread, so the caller does not wait for serialPortLock.
     */
    private void disconnect(final boolean notifyListeners, boolean runInThread) {
        Runnable disconnectTask = new Runnable() {
            public void run() {
                synchronized (serialPortLock) {
                    // Nulling the token stops the reader, writer and timeout loops at their next
                    // check.
                    connectionRepresenter = null;

                    if (serialPort != null) {
                        serialPort.close();
                    }

                    foundIncomingData = false;
                    foundAD850Identification = false;

                    pendingOutputMessages.clear();
                    sentOutputMessage = null;

                    if (notifyListeners) {
                        // Queued before the dispatcher reference is cleared below, so the draining
                        // dispatcher still delivers it.
                        eventQueue.add(new CommunicatorEvent(CommunicatorEvent.DISCONNECTED, null));
                    }

                    // Leaves the writer gated, as on a fresh start, until the next connect clears
                    // busy.
                    busy = true;
                    receivingDataLog = false;
                    requestingSector = 0;
                    dataLogProcessedData.clear();
                    dataLogUnprocessedData.clear();
                    eventDispatcherRunnable = null;
                }
            }
        };

        if (runInThread) {
            Thread disconnectThread = new Thread(disconnectTask,"Communicator disconnecting thread");
            disconnectThread.start();
        }
        else {
            disconnectTask.run();
        }
    }

    /**
     * Queues a 0x45 request with a fixed 15-byte payload, a 5 s timeout and 2 retries; success
     * shows up as a 0xd0 reply.
     */
    private void dataUnlock() {
        new OutputMessage(0x45, new int[] {115,107,121,116,114,97,113,115,111,97,114,99,111,109,109},5000,2);
    }

    /**
     * @return The available serial ports, specified by name
     */
    public static Vector<String> getAvailableSerialPorts() {
        // Lists only identifiers of type PORT_SERIAL, by name.
        Vector<String> identifiers = new Vector<String>();

        Enumeration<?> portEnum = CommPortIdentifier.getPortIdentifiers();
        while (portEnum.hasMoreElements()) {
            CommPortIdentifier portIdentifier = (CommPortIdentifier) portEnum.nextElement();

            if (portIdentifier.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                identifiers.add(portIdentifier.getName());
            }
        }

        return identifiers;
    }

    /**
     * Connects to serial port and tests if the AD850 is found
     */
    public void connect(final String commPortName, final ConnectResultListener callback) {
        // All work runs on a new thread and results go to the callback. INITIAL_CONNECT may later
        // be followed by NO_DATA_RECEIVED or NO_AD850_CONNECTED; a successful identification gives
        // no further callback, only an AVAILABLE event.
        Thread connectThread = new Thread(new Runnable() {
            public void run() {
                InputStream in = null;
                OutputStream out = null;
                // Fresh token for this connection; the threads started below compare against it.
                final Object localConnectionRepresenter = new Object();

                synchronized (serialPortLock) {
                    try {
                        // Tears any earlier connection down synchronously and silently while this
                        // lock is held.
                        disconnect(false, false);

                        connectionRepresenter = localConnectionRepresenter;

                        CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(commPortName);
                        // Waits up to 100 ms for another owner to release the port.
                        CommPort commPort = portIdentifier.open(getClass().getName(), 100);

                        if (!(commPort instanceof SerialPort)) {
                            commPort.close();

                            callback.connectResult(ConnectResultListener.PORT_NOT_SERIAL);

                            return;
                        }

                        serialPort = (SerialPort) commPort;

                        try {
                            serialPort.setSerialPortParams(57600, SerialPort.DATABITS_8,
                                    SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
                            serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);

                            in = serialPort.getInputStream();
                            out = serialPort.getOutputStream();
                        } catch (Exception ex) {
                            // Closes the port and posts DISCONNECTED before reporting the failure.
                            disconnect(true, false);

                            callback.connectResult(ConnectResultListener.COULD_NOT_INSTANTIATE);

                            return;
                        }
                    }
                    catch (NoSuchPortException ex) {
                        callback.connectResult(ConnectResultListener.PORT_NOT_FOUND);

                        return;
                    }
                    catch (PortInUseException ex) {
                        callback.connectResult(ConnectResultListener.PORT_IN_USE);

                        return;
                    }
                }

                // Reported as soon as the port is open, before any data is seen.
                callback.connectResult(ConnectResultListener.INITIAL_CONNECT);

                // Start all the other threads
                eventDispatcherRunnable = new EventDispatcher();
                // The dispatcher starts first so events from the other threads are delivered.
                Thread eventThread = new Thread(eventDispatcherRunnable, "Communicator event dispatcher");
                eventThread.start();

                Thread timeoutThread = new Thread(new TimeoutHandler(localConnectionRepresenter)
                        ,"Communicator timeout handler");
                timeoutThread.start();

                Thread inputThread = new Thread(new InputReader(in, localConnectionRepresenter),
                        "Communicator input reader thread");
                inputThread.start();

                Thread outputThread = new Thread(new OutputWriter(out, localConnectionRepresenter),
                        "Communicator output writer thread");
                outputThread.start();

                // Wait for incoming data before initializing
                long timeInMillis = Calendar.getInstance().getTimeInMillis();
                // Waits up to 5 s from timeInMillis for any byte, and stops early if another
                // connect or disconnect replaces the token.
                while (foundIncomingData == false
                        && timeInMillis > Calendar.getInstance().getTimeInMillis() - 5000
                        && localConnectionRepresenter == connectionRepresenter)
                {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {}
                }

                if (foundIncomingData == false && localConnectionRepresenter == connectionRepresenter) {
                    disconnect(true, false);

                    callback.connectResult(ConnectResultListener.NO_DATA_RECEIVED);

                    return;
                }

                // Lets the writer send, starting with whatever is already queued.
                busy = false;

                // AD850 initialization
                dataUnlock();

                // Uses the same start time, so identification must arrive within 10 s of the start
                // of the first wait, not 10 s after it ended.
                while (foundAD850Identification == false
                        && timeInMillis > Calendar.getInstance().getTimeInMillis() - 10000
                        && localConnectionRepresenter == connectionRepresenter)
                {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {}
                }

                if (foundAD850Identification == false
                        && localConnectionRepresenter == connectionRepresenter) {
                    disconnect(true, false);

                    callback.connectResult(ConnectResultListener.NO_AD850_CONNECTED);

                    return;
                }
            }
        }, "AD850 communication initialization thread");

        connectThread.start();
    }

    public void disconnect() {
        // Notifies listeners and returns without waiting for the teardown.
        disconnect(true, true);
    }

    /**
     * Requests the current configuration of the AD850
     */
    public void requestCurrentConfiguration() {
        // Answered by a 0x94 frame with a 34-byte payload, which handleMessage turns into
        // CONFIGURATION_STATUS.
        new OutputMessage(0x17,new int[] {},5000,2);
    }

    /**
     * Changes the limits configuration on the AD850, listeners are notified after confirmation from AD850
     */
    public void requestConfigurationChange(Configuration configuration) {
        // The 26-byte payload is big-endian in the order maxT, minT, maxD, minD, maxV, minV, then
        // an enabled byte and a zero byte. That order differs from the little-endian status reply;
        // maxT 0x123, for example, becomes 00 00 01 23.
        int maxT = configuration.maxT;
        // Reverses the increment applied when status is parsed.
        int minT = configuration.minT - 1;
        int maxD = configuration.maxD;
        int minD = configuration.minD;
        int maxV = configuration.maxV;
        int minV = configuration.minV;

        int[] data = new int[26];
        data[0] = (maxT & 0xFF000000) >> 24;
        data[1] = (maxT & 0x00FF0000) >> 16;
        data[2] = (maxT & 0x0000FF00) >> 8;
        data[3] = (maxT & 0x000000FF);
        data[4] = (minT & 0xFF000000) >> 24;
        data[5] = (minT & 0x00FF0000) >> 16;
        data[6] = (minT & 0x0000FF00) >> 8;
        data[7] = (minT & 0x000000FF);
        data[8]  = (maxD & 0xFF000000) >> 24;
        data[9]  = (maxD & 0x00FF0000) >> 16;
        data[10] = (maxD & 0x0000FF00) >> 8;
        data[11] = (maxD & 0x000000FF);
        data[12] = (minD & 0xFF000000) >> 24;
        data[13] = (minD & 0x00FF0000) >> 16;
        data[14] = (minD & 0x0000FF00) >> 8;
        data[15] = (minD & 0x000000FF);
        data[16] = (maxV & 0xFF000000) >> 24;
        data[17] = (maxV & 0x00FF0000) >> 16;
        data[18] = (maxV & 0x0000FF00) >> 8;
        data[19] = (maxV & 0x000000FF);
        data[20] = (minV & 0xFF000000) >> 24;
        data[21] = (minV & 0x00FF0000) >> 16;
        data[22] = (minV & 0x0000FF00) >> 8;
        data[23] = (minV & 0x000000FF);
        data[24] = configuration.enabled ? 0x01 : 0x00;

        data[25] = 0x00;

        // Sent once with no retries; handleMessage confirms it on an 0x83 acknowledgement with
        // 0x18.
        new OutputMessage(0x18, data,5000,0);
    }

    /**
     * Requests the data log, the data is passed to the listeners
     */
    public void requestDataLog() {
        // Starts at requestingSector, which the download handlers and disconnect reset to 0 when a
        // download ends.
        eventQueue.add(new CommunicatorEvent(CommunicatorEvent.LOGDATA_TRYING_SECTOR, requestingSector));
        new OutputMessage(0x1b,new int[] {requestingSector}, 5000,1);
    }

    /**
     * Clears the AD850's log, listeners are notified after confirmation
     */
    public void clearLog() {
        // Allows 10 s and one resend, longer than the other requests.
        new OutputMessage(0x19,new int[] {},10000,1);
    }

    public void addCommunicatorListener(CommunicatorListener listener){
        // Listeners added here are called on the dispatcher thread.
        listeners.add(listener);
    }

    public void removeCommunicatorListener(CommunicatorListener listener) {
        listeners.remove(listener);
    }

    /**
     * Value object for the six limits, the enabled flag and the sector counters, as parsed from a
     * status reply or built for a change request.
     */
    public static class Configuration {
        public final int minT;
        public final int maxT;
        public final int minV;
        public final int maxV;
        public final int minD;
        public final int maxD;
        public final boolean enabled;

        public final int totalSectors;
        public final int availableSectors;
        public final int activeSector;
        public final int activeSectorOffset;

        /**
         * Used for parsed status, where minT has already been converted to a count.
         */
        Configuration(int minT, int maxT, int minV, int maxV, int minD, int maxD, boolean enabled,
                      int totalSectors, int availableSectors, int activeSector, int activeSectorOffset) {
            this.minT = minT;
            this.maxT = maxT;
            this.minV = minV;
            this.maxV = maxV;
            this.minD = minD;
            this.maxD = maxD;
            this.enabled = enabled;

            this.totalSectors = totalSectors;
            this.availableSectors = availableSectors;
            this.activeSector = activeSector;
            this.activeSectorOffset = activeSectorOffset;

        }

        /**
         * Builds a change request: each limit is cut to 16 bits, so -1 becomes 65535. The four
         * sector fields are set to -1.
         */
        public Configuration(int minT, int maxT, int minV, int maxV, int minD, int maxD, boolean enabled) {
            this.minT = minT & 0xFFFF;
            this.maxT = maxT & 0xFFFF;
            this.minV = minV & 0xFFFF;
            this.maxV = maxV & 0xFFFF;
            this.minD = minD & 0xFFFF;
            this.maxD = maxD & 0xFFFF;
            this.enabled = enabled;

            this.totalSectors = -1;
            this.availableSectors = -1;
            this.activeSector = -1;
            this.activeSectorOffset = -1;
        }
    }
}
