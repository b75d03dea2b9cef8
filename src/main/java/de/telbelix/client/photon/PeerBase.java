package de.telbelix.client.photon;

import de.telbelix.client.photon.enums.ConnectionProtocol;
import de.telbelix.client.photon.enums.ConnectionStateValue;
import de.telbelix.client.photon.enums.DebugLevel;
import de.telbelix.client.photon.enums.EgMessageType;
import de.telbelix.client.photon.enums.PhotonCodes;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;

public abstract class PeerBase {
    
    int m_byteCountLastOperation;  
    int m_byteCountCurrentDispatch;

    
    // --------------------------------------------------------------------------------------------
    // TRAFFIC STATS 
    // --------------------------------------------------------------------------------------------
 
    private Boolean TrafficStatsEnabled = false;
    //Time measurement of connection
    private StopWatch TrafficStatsStopwatch;

    public Boolean getTrafficStatsEnabled() {
        return TrafficStatsEnabled;
    }

    //Time measurement of connection
    public long TrafficStatsEnabledTime()
    {
        // Returns 0 if stats were never enabled.
        return TrafficStatsStopwatch != null ? (TrafficStatsStopwatch.getElapsedTime()) : 0;
    }

    /**
     * The first enable creates the stats objects and the stopwatch. Disabling only stops the
     * stopwatch and keeps the counters.
     */
    public void setTrafficStatsEnabled(Boolean trafficStatsEnabled)
    {
        this.TrafficStatsEnabled = trafficStatsEnabled;
        if (TrafficStatsEnabled)
        {
            if (this.TrafficStatsStopwatch == null)
            {
                InitializeTrafficStats();
            }
            this.TrafficStatsStopwatch.start();
        }
        else if (this.TrafficStatsStopwatch != null)
        {
            this.TrafficStatsStopwatch.stop();
        }
    }

    /**
     * Read only when TrafficStats objects are created. Objects that already exist keep the value
     * they were given.
     */
    public int trafficPackageHeaderSize = 0;
    //Values of TrafficStats also contain this header's size.

    //Stats:
    //Without operations
    public TrafficStats TrafficStatsIncoming;
    public TrafficStats TrafficStatsOutgoing;
    //Including operations
    public TrafficStatsGameLevel TrafficStatsGameLevel;

    /**
     * Replaces all counters and the stopwatch, so earlier values are lost.
     */
    public void InitializeTrafficStats()
    {
        TrafficStatsIncoming = new TrafficStats(getTrafficPackageHeaderSize());
        TrafficStatsOutgoing = new TrafficStats(getTrafficPackageHeaderSize());
        TrafficStatsGameLevel = new TrafficStatsGameLevel();
        
        TrafficStatsStopwatch = new StopWatch();
    }
     
    public int getTrafficPackageHeaderSize() {
        return trafficPackageHeaderSize;
    }

    public void setTrafficPackageHeaderSize(int trafficPackageHeaderSize) {
        this.trafficPackageHeaderSize = trafficPackageHeaderSize;
    }

    // --------------------------------------------------------------------------------------------
    // TRAFFIC STATS END
    // --------------------------------------------------------------------------------------------

    
    public int getByteCountLastOperation() {
        return m_byteCountLastOperation;
    }

    public int getByteCountCurrentDispatch() {
        return m_byteCountCurrentDispatch;
    }

    public void setByteCountCurrentDispatch(int value) {
        this.m_byteCountCurrentDispatch = value;
    }

    /// <summary>
    /// Server's address (IP or hostname) as used to connect.
    /// </summary>
    String m_serverAddress;

    public String getServerAddress() {
        return m_serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        m_serverAddress = serverAddress;
    }


    ///
    /// Returns the type of network protocol used to connect to the server.
    ///
    ConnectionProtocol usedProtocol = ConnectionProtocol.Tcp;
    
    ///
    /// Enables the peer to call a IPhotonPeerListener's method.
    ///
    IPhotonPeerListener m_listener;

    public IPhotonPeerListener getListener() {
        return m_listener;
    }

    public void setListener(IPhotonPeerListener listener) {
        this.m_listener = listener;
    }

    ///
    /// Used for logging.
    ///
    DebugLevel debugOut = DebugLevel.ERROR;


    ///
    /// Used for Dispatch and Connect operations.
    ///
    final Queue<Runnable> m_actionQueue = new LinkedList<Runnable>();
    
    /**
     * Stays -1 until assigned, so getPeerIDString returns "-1".
     */
    short m_peerID = -1;
    
    /// <summary>
    /// Internal connection status.
    /// </summary>
    public ConnectionStateValue getPeerConnectionState() {
        return m_peerConnectionState;
    }
    ConnectionStateValue m_peerConnectionState = ConnectionStateValue.Disconnected;


    int m_serverTimeOffset;

    boolean m_serverTimeOffsetIsAvailable;
    /// <summary>
    /// The roundtrip time a message takes to go to the server and back to the client
    /// </summary>
    int m_roundTripTime;

    /// <summary>
    /// The variance of roundtrip time measurements
    /// </summary>
    int m_roundTripTimeVariance;
    /// <summary>
    /// The roundtrip time a message took the last time
    /// </summary>
    int m_lastRoundTripTime;

    int m_lowestRoundTripTime = Integer.MAX_VALUE;

    int m_lastRoundTripTimeVariance;

    int m_highestRoundTripTimeVariance;

    /// <summary>
    /// Time of last incoming package.
    /// </summary>
    int m_timestampOfLastReceive;
    /// <summary>
    /// Time interval used for throtteling acknowledgements.
    /// </summary>
    int m_packetThrottleInterval;

    /// <summary>
    /// offset for all sent messages
    /// </summary>
    int m_timeBase;

    /**
     * Static, so the count is shared by every peer instance.
     */
    static short m_peerCount;
    /// <summary>
    /// Out bytes counter. Counts every byte going out.
    /// </summary>
    long m_bytesOut;

    public long getBytesIn() {
        return m_bytesIn;
    }

    public long getBytesOut() {
        return m_bytesOut;
    }

    /// <summary>
    /// In bytes counter. Counts every byte incoming.
    /// </summary>
    long m_bytesIn;


    int m_commandBufferSize = 100;
    /**
     * Copied once at construction. Later changes to m_commandBufferSize do not update it.
     */
    int m_warningSize = m_commandBufferSize;
    int m_sentCountAllowance = 5;
    int m_disconnectTimeout = 10000;
    int m_timePingInterval = 1000;
    
    byte m_channelCount = 2;

    /// <summary>
    /// When the connection was establised.
    /// </summary>
    long m_connectionTime;

    public byte getChannelCount() {
        return m_channelCount;
    }

    protected void setConnectionTime(long time) {
        this.m_connectionTime = time;
    }

    /// <summary>
    /// Only sending "unrel (unreliable)" may cause the peer to queue more data than it may be allowed. This value limits the number of queued "unrel" messages.
    /// </summary>
    int m_limitOfUnreliableCommands = 0;
    
    int m_queuedIncomingCommandsCount;
    int m_queuedOutgoingCommandsCount;


    public int getQueuedIncomingCommandsCount() {
        return m_queuedIncomingCommandsCount;
    }

    public int getQueuedOutgoingCommandsCount() {
        return m_queuedOutgoingCommandsCount;
    }

    public String getPeerIDString() {
        return String.valueOf(this.m_peerID);
    }



    void initOnce() {
        INIT_BYTES[0] = -13;
        INIT_BYTES[1] = EgMessageType.Init;
        INIT_BYTES[2] = 1;
        INIT_BYTES[3] = 6;
        INIT_BYTES[4] = 1;
        INIT_BYTES[5] = 3;
        INIT_BYTES[6] = 0;
        INIT_BYTES[7] = 1;
        INIT_BYTES[8] = 7;
    }

    byte[] INIT_BYTES = new byte[41]; // reused message init bytes.

    int timeBase;
    int timeInt;
    int timeoutInt;
    int timeLastReceive;

    abstract boolean connect(String serverAddress, String appId, byte nodeId);

    /**
     * The part of connect that both peers share: only a Disconnected peer connects. It resets the
     * peer and puts the appID into INIT_BYTES.
     */
    boolean prepareConnect(String ipport, String appID)
    {
        if (m_peerConnectionState != ConnectionStateValue.Disconnected)
        {
            getListener().debugReturn(DebugLevel.WARNING, "Connect() can't be called if peer is not Disconnected. Not connecting.");
            return false;
        }

        if (debugOut.atLeast(DebugLevel.ALL))
            getListener().debugReturn(DebugLevel.ALL, "Connect()");

        setServerAddress(ipport);
        initPeerBase();

        if (appID == null)
            appID = "Lite";

        // The appID is written to bytes 9 to 40 of INIT_BYTES. Names longer than 32 bytes are cut,
        // and shorter ones are padded with zeros.
        for (int i = 0; i < 32; i++)
            INIT_BYTES[i + 9] = ( i < appID.length() ? appID.getBytes()[i] : (byte)0);
        return true;
    }


    abstract void disconnect();

    abstract void stopConnection();

    abstract void fetchServerTimestamp();

    /**
     * Reports SendError and returns false when the server time can't be fetched: not connected.
     */
    boolean canFetchServerTimestamp()
    {
        if (m_peerConnectionState != ConnectionStateValue.Connected)
        {
            if (debugOut.atLeast(DebugLevel.INFO))
                getListener().debugReturn(DebugLevel.INFO, "FetchServerTimestamp() was skipped, as the client is not connected. Current ConnectionState: " + m_peerConnectionState);
            getListener().onStatusChanged(StatusCode.SendError);
            return false;
        }
        return true;
    }

    boolean enqueueOperation(final TypedHashMap<Byte, Object> parameters, final byte opCode, final boolean sendReliable, final byte channelId, final boolean encrypt)
    {
        return enqueueOperation(parameters, opCode, sendReliable, channelId, encrypt, EgMessageType.Operation);
    }

    /**
    @param parameters
        If null, then no parameters should be serialized.
    */
    abstract boolean enqueueOperation(final TypedHashMap<Byte, Object> parameters, final byte opCode, 
                    final boolean sendReliable, final byte channelId, boolean encrypt, byte messageType);

    abstract boolean dispatchIncomingCommands();

    /**
     * Reports SendError and returns false when no operation can be sent: not connected, or the
     * channel is past the channel count.
     */
    boolean canSendOperation(byte channelId)
    {
        if (m_peerConnectionState != ConnectionStateValue.Connected)
        {
            if (debugOut.atLeast(DebugLevel.ERROR))
                getListener().debugReturn(DebugLevel.ERROR, "Cannot send op: Not connected. PeerState: " + m_peerConnectionState);

            getListener().onStatusChanged(StatusCode.SendError);
            return false;
        }
        if (channelId >= getChannelCount())
        {
            if (debugOut.atLeast(DebugLevel.ERROR))
                getListener().debugReturn(DebugLevel.ERROR, "Cannot send op: Selected channel (" + channelId + ")>= channelCount (" + getChannelCount() + ").");

            getListener().onStatusChanged(StatusCode.SendError);
            return false;
        }
        return true;
    }

    /**
     * Runs the queued actions on the dispatching thread. They are taken out and the queue cleared
     * inside the lock and run after it, so an action that stops the connection can't wait on a
     * receiving thread that waits for this lock.
     */
    void runQueuedActions()
    {
        Runnable[] actions;
        synchronized (m_actionQueue)
        {
            actions = m_actionQueue.toArray(new Runnable[0]);
            m_actionQueue.clear();
        }
        for (Runnable action : actions)
        {
            action.run();
        }
    }

    // Interface so that higher protocols can send command bytes.
    abstract boolean sendOutgoingCommands();
    // Interface so that higher protocol can receive and process incoming byte data.
    abstract void receiveIncomingCommands(byte[] inBuff);

    static final byte[] messageHeader = new byte[] { (byte) 0xF3, EgMessageType.Operation }; // 0xF3 = -13, then the message type

    /**
     * Serialize an photonnet operation into a byte array.
     * @param parameters Hash table with objects.
     * @param opc code of the operation.
     * @param encrypt Needs data to be encrypted or not.
     * @param messageType type written into the message header unless it is EgMessageType.Operation.
     * @return Serialized Operation as a bytearray, or null if serializing failed.
     */
    byte[] serializeOperationToMessage(TypedHashMap<Byte, Object> parameters, byte opc, boolean encrypt, byte messageType)
    {
        // If serialization fails, null is returned, and enqueueOperation then returns false.
        byte[] opBytes = Protocol.serializeOperationRequest(parameters, opc);

        byte[] fullMessageBytes = null;
        if (opBytes != null)
        {
            // encrypt message
            if (encrypt)
                opBytes = m_cryptoProvider.encrypt(opBytes);

            fullMessageBytes = new byte[messageHeader.length + opBytes.length];

            // The static header is copied, so the type byte written below changes only this
            // message.
            System.arraycopy(messageHeader, 0, fullMessageBytes, 0, messageHeader.length);

            // add the data to the prepared message bytes
            System.arraycopy(opBytes, 0, fullMessageBytes, messageHeader.length, opBytes.length);

            // the header keeps its default message type unless another type is given
            if (messageType != EgMessageType.Operation)
            fullMessageBytes[messageHeader.length - 1] = messageType;

            // mark encrypted messages
            if (encrypt)
            {
                // bitwise or the hex value 0x80 for encrypt of messageType (128)
                fullMessageBytes[messageHeader.length - 1] = (byte)(fullMessageBytes[messageHeader.length - 1] | 0x80);
            }
        }
        else
        {
            // can't send this operation
            getListener().debugReturn(DebugLevel.ERROR,
                    String.format("Error serializing operation! OpCode: %d Parameters: %s",
                            opc, SupportClass.HashMapToString(parameters)));
        }
        return fullMessageBytes;
    }

    
    /**
     * 1 << 16 = 65536.
     */
    final int ENET_PEER_PACKET_LOSS_SCALE = (1 << 16);
    final int ENET_PEER_DEFAULT_ROUND_TRIP_TIME = 300;
    final int ENET_PEER_PACKET_THROTTLE_INTERVAL = 5000;
    
    /**
     * Milliseconds since the start of the connection.
     *
     */
    int getLocalMsTimestamp() {
    	// This is relative to m_connectionTime. The int cast wraps after 2^31 ms, about 24.8 days.
    	return (int)(System.currentTimeMillis() - m_connectionTime);
    }

    /**
     * Moves the state to Connected only from Connecting; any other state is left as it is. The
     * Connect status is delivered synchronously, after the time sync is requested.
     */
    void initCallback()
    {
        if (this.m_peerConnectionState == ConnectionStateValue.Connecting)
        {
            this.m_peerConnectionState = ConnectionStateValue.Connected;
        }
        this.m_applicationIsInitialized = true;
        this.fetchServerTimestamp();    // this will send a time sync
        this.getListener().onStatusChanged(StatusCode.Connect);
    }

    public boolean isApplicationInitialized() {
        return this.m_applicationIsInitialized;
    }
    
    boolean m_applicationIsInitialized;

    boolean m_encryptionAvailable;

    public boolean isEncryptionAvailable() {
        return this.m_encryptionAvailable;
    }

    final Object m_sendOutgoingLockObject = new Object();
    
    protected boolean m_sendingOnlyAcks;

    public boolean isSendingOnlyAcks() {
        return m_sendingOnlyAcks;
    }

    public void setSendingOnlyAcks(boolean value)
    {
        // Writes under the same lock object as other code synchronizing on
        // m_sendOutgoingLockObject.
        synchronized (m_sendOutgoingLockObject)
        {
            m_sendingOnlyAcks = value;
        }
    }
    
    /**
     * maximum transfer unit - maximum physical packet size
     * - also used as MTU for outgoing commands.
     */
    int m_mtu = 1200;

    /**
     * Clears the encryption flag and creates a new key provider before sending. The flag stays
     * false until deriveSharedKey succeeds.
     */
    boolean exchangeKeysForEncryption()
    {
        this.m_encryptionAvailable = false;

        m_cryptoProvider = new DiffieHellmanCryptoProvider();
        TypedHashMap<Byte, Object> parameters = new TypedHashMap<Byte, Object>(Byte.class, Object.class, 1);
        parameters.put(PhotonCodes.ParameterCodeClientKey, m_cryptoProvider.publicKeyArray());
        // Sent unencrypted as message type 6 on channel 0, because no shared key exists yet. The
        // reply comes back as message type 7.
        return this.enqueueOperation(parameters, PhotonCodes.OperationCodeInitEncryption, true, (byte)0, false, EgMessageType.InternalOperationRequest);
    }

    public DiffieHellmanCryptoProvider m_cryptoProvider;

    /**
     * Failure is reported through queued callbacks, never by throwing. Encryption becomes
     * available only on the success path.
     */
    void deriveSharedKey(final OperationResponse operationResponse)
    {
        if (operationResponse.ReturnCode != PhotonCodes.OperationResultCodeOk)
        {
            enqueueDebugReturn(DebugLevel.ERROR, "Establishing encryption keys failed. " + operationResponse.ToStringFull());
            this.enqueueStatusCallback(StatusCode.EncryptionFailedToEstablish);
            return;
        }

        Byte [] serverPublicKey = (Byte [])operationResponse.get(PhotonCodes.ParameterCodeServerKey);
        if (serverPublicKey == null || serverPublicKey.length == 0)
        {
            this.enqueueDebugReturn(DebugLevel.ERROR, "Establishing encryption keys failed. Server's public key is null or empty. " + operationResponse.ToStringFull());
            this.enqueueStatusCallback(StatusCode.EncryptionFailedToEstablish);
            return;
        }

        // Copies the boxed Byte array into a primitive byte[] for the provider. A null element
        // would throw during unboxing.
        byte[]pk = new byte[serverPublicKey.length];
        for(int index =0; index<pk.length; index++) {
        	pk[index] = serverPublicKey[index]; 
        }
        m_cryptoProvider.deriveSharedKey(pk);

        this.m_encryptionAvailable = true;
        this.enqueueStatusCallback(StatusCode.EncryptionEstablished);
    }

    
    /**
     * All queue access synchronizes on the queue itself, so producers on different threads do not
     * corrupt the LinkedList.
     */
    void enqueueActionForDispatch(Runnable action) {
    	synchronized (m_actionQueue) {
    		m_actionQueue.add(action);
		}
    }
    
    /**
     * m_listener is read when the Runnable runs, not when it is enqueued.
     */
    void enqueueDebugReturn(final DebugLevel level, final String debugReturn) {
    	synchronized (m_actionQueue) {
    		m_actionQueue.add(new Runnable() {
				public void run() {
		    		m_listener.debugReturn(level, debugReturn);
				}
			});
		}
    }
    void enqueueStatusCallback(final StatusCode statusValue) {
    	synchronized (m_actionQueue) {
    		m_actionQueue.add(new Runnable() {
				public void run() {
		    		m_listener.onStatusChanged(statusValue);
				}
			});
		}
    }

    /**
     * Recreates the stats objects but keeps the stopwatch. It also resets the round-trip estimate
     * to the 300 ms default and rebases the time base.
     */
    void initPeerBase() {
        this.TrafficStatsIncoming = new TrafficStats(trafficPackageHeaderSize);
        this.TrafficStatsOutgoing = new TrafficStats(trafficPackageHeaderSize);
        this.TrafficStatsGameLevel = new TrafficStatsGameLevel();
    			
        this.m_byteCountLastOperation = 0;
        this.m_byteCountCurrentDispatch = 0;
        this.m_bytesIn = 0;
        this.m_bytesOut = 0;
        this.m_peerConnectionState = ConnectionStateValue.Disconnected;
        this.m_timeBase = this.getLocalMsTimestamp();
        this.m_encryptionAvailable = false;
        this.m_applicationIsInitialized = false;
        this.m_roundTripTime = ENET_PEER_DEFAULT_ROUND_TRIP_TIME;
        this.m_roundTripTimeVariance = 0;
        this.m_packetThrottleInterval = ENET_PEER_PACKET_THROTTLE_INTERVAL;
        this.m_serverTimeOffsetIsAvailable = false;
        this.m_serverTimeOffset = 0;
    }

    /**
     * Deserializes an incoming message and calls the matching listener callback.
     *
     * @param inBuff Incoming byte array.
     * @return false if the message could not be read.
     */
    boolean deserializeMessageAndCallback(byte[] inBuff) {
    	
        // At least two bytes are needed: one marker byte and one type/flag byte.
        if (inBuff.length < 2)
        {
            if (this.debugOut.value() >= DebugLevel.ERROR.value())
            {
                this.getListener().debugReturn(DebugLevel.ERROR, "Incoming UDP data too short! " + inBuff.length);
            }
            return false;
        }
        
        // Only these two first-byte values are accepted. Every other value is rejected without
        // being parsed.
        if (inBuff[0] != -13 && inBuff[0] != -3)
        {
            if (this.debugOut.value() >= DebugLevel.ERROR.value())
            {
                this.getListener().debugReturn(DebugLevel.ALL, "No regular operation UDP message: " + inBuff[0] );
            }

            return false;
        }

        // lower 7 bits: message type, highest bit: encryption flag
        byte msgType =  (byte) (inBuff[1] & 0x7F);
        boolean isEncrypted = (inBuff[1] & 0x80) > 0;
        ByteBuffer stream = null;

        // Type 1 builds no stream, so stream stays null. That branch must never deserialize
        // anything.
        if(msgType != EgMessageType.InitResponse) {
            try
            {
                if (isEncrypted)
                {
                    // The decrypted array holds only the payload after the two header bytes, so
                    // the buffer starts at position 0.
                    inBuff = m_cryptoProvider.decrypt(inBuff,2, (inBuff.length - 2));
                    stream = ByteBuffer.wrap(inBuff);
                }
                else
                {
                    stream = ByteBuffer.wrap(inBuff);
                    // The plain payload starts after the two header bytes.
                    stream.position(2); // skipping headers
                }
            }
            catch (Exception ex)
            {
                if (this.debugOut.value() >= DebugLevel.ERROR.value())
                {
                    this.getListener().debugReturn(DebugLevel.ERROR, ex.toString());
                }
                ex.printStackTrace();
                return false;
            }
        }
        // Callback duration is measured only while traffic stats are enabled. Otherwise the stats
        // objects are not touched.
        int timeBeforeCallback = 0;
        if (msgType == EgMessageType.OperationResponse)
        {
            OperationResponse opRes = Protocol.deserializeOperationResponse(stream);
            if (TrafficStatsEnabled)
            {
                this.TrafficStatsGameLevel.CountResult(this.m_byteCountCurrentDispatch);
                timeBeforeCallback = this.getLocalMsTimestamp();
            }


            // The listener is called directly on the current thread, not through the action queue.
            this.getListener().onOperationResponse(opRes);
            

            if (TrafficStatsEnabled)
            {
                this.TrafficStatsGameLevel.TimeForResponseCallback(opRes.OperationCode, (this.getLocalMsTimestamp() - timeBeforeCallback));
            }
        }
        else if (msgType == EgMessageType.Event)
        {
            EventData ev = Protocol.deserializeEventData(stream);

            if (TrafficStatsEnabled)
            {
                this.TrafficStatsGameLevel.CountEvent(this.m_byteCountCurrentDispatch);
                timeBeforeCallback = this.getLocalMsTimestamp();
            }

            this.getListener().onEvent(ev);

            if (TrafficStatsEnabled)
            {
                this.TrafficStatsGameLevel.TimeForEventCallback(ev.Code, (this.getLocalMsTimestamp() - timeBeforeCallback));
            }
        }
        else if (msgType == EgMessageType.InitResponse)
        {
            this.initCallback();
        }
        else if (msgType == EgMessageType.InternalOperationResponse)
        {
            OperationResponse opRes = Protocol.deserializeOperationResponse(stream);

            if (TrafficStatsEnabled)
            {
                this.TrafficStatsGameLevel.CountResult(this.m_byteCountCurrentDispatch);
                timeBeforeCallback = this.getLocalMsTimestamp();
            }

            // A type 7 message with operation code 0 answers the request sent by
            // exchangeKeysForEncryption.
            if (opRes.OperationCode == PhotonCodes.OperationCodeInitEncryption)
            {
                this.deriveSharedKey(opRes);
            }
            else
            {
                this.enqueueDebugReturn(DebugLevel.ERROR, "Received unknown  operation. " + opRes.ToStringFull());
            }

            if (TrafficStatsEnabled)
            {
                this.TrafficStatsGameLevel.TimeForResponseCallback(opRes.OperationCode, (this.getLocalMsTimestamp() - timeBeforeCallback));
            }
        }
        else {
            // Unknown types are only reported through the queue. The method still returns true.
            this.enqueueDebugReturn(DebugLevel.ERROR, "unexpected msgType " + msgType);
        }
        return true;
    }

    /**
     * Smooths the round-trip estimate: the mean moves 1/8 of the way to each sample, and the
     * variance decays by 1/4 before taking 1/4 of the new gap. Negative samples are ignored and
     * leave all values as they were.
     */
    void updateRoundTripTimeAndVariance(int lastRoundtripTime)
    {
        if (lastRoundtripTime < 0)
        {
            return;
        }

        // Variance decay with integer division. For example, 20 becomes 15, while values from 0 to
        // 3 lose nothing.
        this.m_roundTripTimeVariance -= this.m_roundTripTimeVariance / 4;
        if (lastRoundtripTime >= this.m_roundTripTime)
        {
            // The mean must be updated before the variance line below, because the variance uses
            // the gap to the new mean. Example: rtt 300, variance 0, sample 380 gives rtt 310 and
            // variance (380-310)/4 = 17.
            this.m_roundTripTime += (lastRoundtripTime - this.m_roundTripTime) / 8;
            this.m_roundTripTimeVariance += (lastRoundtripTime - this.m_roundTripTime) / 4;
        }
        else
        {
            // The gap is negative here, so subtracting it adds to the variance. Example: rtt 300,
            // sample 220 gives rtt 290, and the variance rises by 17. Java division truncates
            // toward zero, so both branches add the same amount for a gap of equal size.
            this.m_roundTripTime += (lastRoundtripTime - this.m_roundTripTime) / 8;
            this.m_roundTripTimeVariance -= (lastRoundtripTime - this.m_roundTripTime) / 4;
        }

        if (this.m_roundTripTime < this.m_lowestRoundTripTime)
        {
            this.m_lowestRoundTripTime = this.m_roundTripTime;
        }
        if (this.m_roundTripTimeVariance > this.m_highestRoundTripTimeVariance)
        {
            this.m_highestRoundTripTimeVariance = this.m_roundTripTimeVariance;
        }
    }

};
