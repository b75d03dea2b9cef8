package de.telbelix.client.photon;

import de.telbelix.client.photon.enums.ConnectionStateValue;
import de.telbelix.client.photon.enums.DebugLevel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * This class implements the peer over TCP, on a TcpConnection.
 * Every message goes in a frame: [0xFB, channel, reliable, 0, 0, 0, length (2 bytes), 0] + message,
 * where the length counts the 6 message header bytes and the message. A ping is the 9-byte frame
 * [0xF0, client time (4 bytes), 0, 0, 0, 0], answered [0xF0, server time (4 bytes), client time (4 bytes)].
 */
class TPeer extends PeerBase implements ConnectionListener
{
    static final int TCP_HEADER_BYTES = 9;
    static final int MSG_HEADER_BYTES = 6;
    static final byte PING_HEADER = (byte) 0xF0;

    /**
     * tcp object, which sends the data over the network.
     */
    ServerConnection m_connection;
    /**
     * frames waiting to be sent.
     */
    private final LinkedList<byte[]> m_outgoingFrames = new LinkedList<byte[]>();
    /**
     * received messages waiting to be dispatched.
     */
    private final LinkedList<byte[]> m_incomingMessages = new LinkedList<byte[]>();
    /**
     * time the last ping went out.
     */
    int m_timeLastPing;

    TPeer()
    {
        m_peerCount++;
        initOnce();
        trafficPackageHeaderSize = TCP_HEADER_BYTES;
    }

    @Override
    public int getQueuedIncomingCommandsCount()
    {
        synchronized (m_incomingMessages)
        {
            return m_incomingMessages.size();
        }
    }

    @Override
    public int getQueuedOutgoingCommandsCount()
    {
        synchronized (m_outgoingFrames)
        {
            return m_outgoingFrames.size();
        }
    }

    /**
    Connect to the Server.
     * @param ipport IP/Servername and destination port, like: server.example:4530.
     * @param appID Identifies your application on the server. "Lite" is used if null. Only the first 32 bytes are sent.
     */
    @Override
    boolean connect(String ipport, String appID, byte nodeId)
    {
        if (!prepareConnect(ipport, appID))
            return false;

        String[] addrPort = ipport.split(":");
        if (addrPort.length != 2)
        {
            if (debugOut.atLeast(DebugLevel.ERROR))
                getListener().debugReturn(DebugLevel.ERROR, "Connect() failed. Address must be 'address:port'. Is: " + ipport);
            return false;
        }

        m_connection = new TcpConnection(addrPort[0], Integer.parseInt(addrPort[1]), this);
        if (!m_connection.start())
            return false;

        setConnectionTime(System.currentTimeMillis());
        m_peerConnectionState = ConnectionStateValue.Connecting;

        // The init message goes out at once. The peer becomes Connected when the server answers it.
        if (getTrafficStatsEnabled())
            TrafficStatsOutgoing.CountControlCommand(INIT_BYTES.length);
        sendData(frame(INIT_BYTES, (byte) 0, true));
        return true;
    }

    /**
    Send a ping to the server. Its answer refreshes the server time and measures latency.
     */
    @Override
    void fetchServerTimestamp()
    {
        if (!canFetchServerTimestamp())
            return;

        sendPing();
    }

    void sendPing()
    {
        byte[] ping = new byte[TCP_HEADER_BYTES];
        ping[0] = PING_HEADER;
        m_timeLastPing = getLocalMsTimestamp();
        SupportClass.NumberToByteArray(ping, 1, m_timeLastPing);

        if (getTrafficStatsEnabled())
            TrafficStatsOutgoing.CountControlCommand(0);
        sendData(ping);
    }

    @Override
    void disconnect()
    {
        if (m_peerConnectionState == ConnectionStateValue.Disconnected || m_peerConnectionState == ConnectionStateValue.Disconnecting)
            return;

        if (debugOut.atLeast(DebugLevel.INFO))
            getListener().debugReturn(DebugLevel.INFO, "Disconnect()");

        stopConnection();
    }

    /**
    Stops the connection, resets the peer and reports the disconnect.
     */
    @Override
    void stopConnection()
    {
        if (m_connection != null)
            m_connection.stop();

        initPeerBase();
        getListener().onStatusChanged(StatusCode.Disconnect);
    }

    @Override
    void initPeerBase()
    {
        super.initPeerBase();
        m_timeLastPing = 0;
        synchronized (m_outgoingFrames)
        {
            m_outgoingFrames.clear();
        }
        synchronized (m_incomingMessages)
        {
            m_incomingMessages.clear();
        }
    }

    @Override
    boolean enqueueOperation(TypedHashMap<Byte, Object> parameters, byte opCode, boolean sendReliable, byte channelId, boolean encrypt, byte messageType)
    {
        if (!canSendOperation(channelId))
            return false;

        byte[] opBytes = serializeOperationToMessage(parameters, opCode, encrypt, messageType);
        if (opBytes == null)
            return false;

        this.m_byteCountLastOperation = opBytes.length;
        if (getTrafficStatsEnabled())
        {
            if (sendReliable)
                TrafficStatsOutgoing.CountReliableOpCommand(opBytes.length);
            else
                TrafficStatsOutgoing.CountUnreliableOpCommand(opBytes.length);
            TrafficStatsGameLevel.CountOperation(opBytes.length);
        }

        synchronized (m_outgoingFrames)
        {
            m_outgoingFrames.add(frame(opBytes, channelId, sendReliable));
        }
        return true;
    }

    /**
     * Puts a message in a frame that TcpConnection and the server read.
     */
    static byte[] frame(byte[] message, byte channelId, boolean sendReliable)
    {
        byte[] frame = new byte[TCP_HEADER_BYTES + message.length];
        frame[0] = (byte) 0xFB;
        frame[1] = channelId;
        frame[2] = (byte) (sendReliable ? 1 : 0);
        SupportClass.NumberToByteArray(frame, 6, (short) (MSG_HEADER_BYTES + message.length));
        System.arraycopy(message, 0, frame, TCP_HEADER_BYTES, message.length);
        return frame;
    }

    /**
     * Sends the queued frames. A ping is added when nothing was received within m_timePingInterval,
     * and the peer is disconnected with TimeoutDisconnect when nothing was received within
     * m_disconnectTimeout.
     * @return false, as every queued frame is sent.
     */
    @Override
    boolean sendOutgoingCommands()
    {
        if (m_peerConnectionState == ConnectionStateValue.Disconnected || m_connection == null || !m_connection.isRunning())
            return false;

        if (m_peerConnectionState == ConnectionStateValue.Connected)
        {
            int now = getLocalMsTimestamp();
            if (now - m_timestampOfLastReceive > m_disconnectTimeout)
            {
                if (debugOut.atLeast(DebugLevel.INFO))
                    getListener().debugReturn(DebugLevel.INFO, "Timeout-disconnect! Nothing received since " + m_timestampOfLastReceive + " now: " + now);
                getListener().onStatusChanged(StatusCode.TimeoutDisconnect);
                stopConnection();
                return false;
            }

            if (!isSendingOnlyAcks() && m_timePingInterval > 0 && now - Math.max(m_timestampOfLastReceive, m_timeLastPing) > m_timePingInterval)
                sendPing();
        }

        // TCP needs no acks, so nothing else goes out while sending only acks.
        if (isSendingOnlyAcks())
            return false;

        byte[][] frames;
        synchronized (m_outgoingFrames)
        {
            frames = m_outgoingFrames.toArray(new byte[0][]);
            m_outgoingFrames.clear();
        }
        for (byte[] frame : frames)
            sendData(frame);
        return false;
    }

    /**
     * Sends one frame through the TCP-object. Send errors are reported to the listener.
     */
    void sendData(byte[] frame)
    {
        // Frames are written whole, one at a time.
        synchronized (m_sendOutgoingLockObject)
        {
            try
            {
                m_bytesOut += frame.length;
                if (getTrafficStatsEnabled())
                {
                    TrafficStatsOutgoing.increaseTotalPacketCount();
                    TrafficStatsOutgoing.addTotalCommandsInPackets(1);
                }

                m_connection.sendData(frame, frame.length);
            }
            catch (IOException ex)
            {
                if (debugOut.atLeast(DebugLevel.ERROR))
                    getListener().debugReturn(DebugLevel.ERROR, ex.toString());

                SupportClass.WriteStackTrace(ex, System.err);
            }
        }
    }

    /**
     * Runs the queued actions, then dispatches one received message.
     * @return True if a message was dispatched.
     */
    @Override
    boolean dispatchIncomingCommands()
    {
        runQueuedActions();

        byte[] message;
        synchronized (m_incomingMessages)
        {
            if (m_incomingMessages.isEmpty())
                return false;
            message = m_incomingMessages.removeFirst();
        }

        this.m_byteCountCurrentDispatch = message.length;
        return deserializeMessageAndCallback(message);
    }

    /**
     * Called on the connection's thread with a ping answer or a message header and its message.
     * Messages are queued for dispatch; a ping answer is handled at once.
     */
    @Override
    void receiveIncomingCommands(byte[] inBuff)
    {
        m_timestampOfLastReceive = getLocalMsTimestamp();
        if (getTrafficStatsEnabled())
        {
            TrafficStatsIncoming.increaseTotalPacketCount();
            TrafficStatsIncoming.addTotalCommandsInPackets(1);
        }

        if (inBuff[0] == PING_HEADER)
        {
            m_bytesIn += TCP_HEADER_BYTES;
            if (getTrafficStatsEnabled())
                TrafficStatsIncoming.CountControlCommand(0);

            ByteBuffer buffer = ByteBuffer.wrap(inBuff, 1, 8);
            int serverSentTime = buffer.getInt();
            m_lastRoundTripTime = m_timestampOfLastReceive - buffer.getInt();
            // A sample slower than the average RTT is not trusted for the offset, as in EnetPeer.
            if (m_lastRoundTripTime <= m_roundTripTime)
            {
                m_serverTimeOffset = serverSentTime + (m_lastRoundTripTime >> 1) - getLocalMsTimestamp();
                m_serverTimeOffsetIsAvailable = true;
            }
            updateRoundTripTimeAndVariance(m_lastRoundTripTime);
            return;
        }

        m_bytesIn += inBuff.length + TCP_HEADER_BYTES - MSG_HEADER_BYTES;
        if (getTrafficStatsEnabled())
            TrafficStatsIncoming.CountReliableOpCommand(inBuff.length - MSG_HEADER_BYTES);

        synchronized (m_incomingMessages)
        {
            m_incomingMessages.add(Arrays.copyOfRange(inBuff, MSG_HEADER_BYTES, inBuff.length));
        }
    }

    @Override
    public void onDataPacket(byte[] data)
    {
        receiveIncomingCommands(data);
    }

    /**
     * The server closed the stream. The connection is stopped on the dispatching thread, as the
     * connection's own thread can't join itself.
     */
    @Override
    public void onDisconnected()
    {
        enqueueStatusCallback(StatusCode.DisconnectByServer);
        enqueueActionForDispatch(new Runnable()
        {
            @Override
            public void run()
            {
                stopConnection();
            }
        });
    }

    @Override
    public void onConnectionError()
    {
        getListener().onStatusChanged(StatusCode.ExceptionOnConnect);
    }

    @Override
    public void debugMessage(DebugLevel level, String message)
    {
        if (debugOut.atLeast(level))
            getListener().debugReturn(level, message);
    }
}
