package de.telbelix.client.photon;

import de.telbelix.client.photon.enums.ConnectionStateValue;
import de.telbelix.client.photon.enums.DebugLevel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

/**
 * This class implements the Enet-peer over UDP.
 * It connects through connect(ipport, ...) and disconnects through disconnect().
 * It sends and dispatches commands and can stop the connection through stopConnection().
 * Reliable commands are resent until they are acknowledged or time out.
 * */

class EnetPeer extends PeerBase
{
    /**
    Returns the number of awaiting incoming command (in respect of all channels).
     */
    @Override
    public int getQueuedIncomingCommandsCount()
    {
        // Each channel is locked on its own, so the total is not one snapshot across all channels.
        int x =0;
        for (EnetChannel c : m_channels.values())
        {
            synchronized (c)
            {
                x += c.getIncomingReliableCommandsList().size();
                x += c.getIncomingUnreliableCommandsList().size();
            }
        }
        return x;
    }

    /**
    Returns the number of awaiting all outgoing command (in respect of all channels).
     */
    @Override
    public int getQueuedOutgoingCommandsCount()
    {
        int x = 0;
        for (EnetChannel c : m_channels.values())
        {
            synchronized (c)
            {
                x += c.getOutgoingReliableCommandsList().size();
                x += c.getOutgoingUnreliableCommandsList().size();
            }
        }
        return x;
    }

    /**
     list containing all channels of this peer.
     */
    private TypedHashMap<Byte, EnetChannel> m_channels = new TypedHashMap<Byte, EnetChannel>(Byte.class, EnetChannel.class);
    /**
     list of sent reliable commands waiting for an acknowledgement.
     */
    private List<NCommand> m_sentReliableCommands = new LinkedList<NCommand>();
    /**
     list of acknowledgements waiting to be sent.
     */
    private List<NCommand> m_outgoingAcknowledgementsList = new LinkedList<NCommand>();
    final int m_windowSize = 128; 
    int[] m_unsequencedWindow;
    /**
     * separate counter for the unsequenced commands sent out by this peer
     */
    int m_outgoingUnsequencedGroupNumber;
    int m_incomingUnsequencedGroupNumber;
    /**
     * amount of commands in the udp buffer, which is to be sent over the udp object.
     */
    byte m_udpCommandCount;
    /**
     * buffer for the commands and acknowledgements to be sent by the udp object.
     */
    byte[] m_udpBuffer;
    /**
     * Index to the end of serialized data in the udp buffer.
     */
    int m_udpBufferIndex;
    /**
     * command size can differ on the type and data
     */
    int m_commandSize = 12;
    int m_challenge;
    /**
     * udp object, which sends the data over the network.
     */
    NConnect m_connection;
    /**
     * amount of reliable commands which were resent.
     */
    int m_reliableCommandsRepeated;
    int m_packetLoss;
    int m_reliableCommandsSent;
    int m_packetLossEpoch;
    int m_packetLossVariance;
    int m_packetThrottleEpoch;
    int m_serverSentTime;
    int m_serverSentLastReliable = 0;

    EnetPeer()
    {
        m_peerCount++;
        initOnce();
        trafficPackageHeaderSize = NCommand.HEADER_UDP_PACK_LENGTH;
    }

    EnetPeer(IPhotonPeerListener listener)
    {
        this();

        setListener(listener);
    }

    /**
    Connect to the Server.
     * @param ipport IP/Servername and destination port, like: server.example:5055.
     * @param appID Identifies your application on the server. "Lite" is used if null. Only the first 32 bytes are sent.
     */
    @Override
    boolean connect(String ipport, String appID, byte nodeId)
    {
        if (!prepareConnect(ipport, appID))
            return false;

        m_connection = new NConnect(this, getServerAddress());
        if (m_connection.startConnection())
        {
            if (getTrafficStatsEnabled())
            {
                TrafficStatsOutgoing.setControlCommandBytes(NCommand.CmdSizeConnect);
                TrafficStatsOutgoing.increaseControlCommandCount();
            }

            setConnectionTime(System.currentTimeMillis());
            // The peer becomes Connected only when the server verifies the connection.
            m_peerConnectionState = ConnectionStateValue.Connecting;
            return true;
        }

        return false;
    }

    /**
    Send a server time request (command type 12) to the server. Used to refresh the timestamp and measure latency.
     */
    @Override
    void fetchServerTimestamp()
    {
        if (!canFetchServerTimestamp())
            return;

        // An empty payload is needed because a null payload makes createAndEnqueueCommand return
        // false.
        createAndEnqueueCommand(NCommand.CT_EG_SERVERTIME, new byte[] { }, (byte) -1);
    }

    /**
    Disconnect from the Server by sending a disconnect command and stopping the threads.
     */
    @Override
    void disconnect()
    {
        // Disconnecting twice does nothing.
        if (m_peerConnectionState == ConnectionStateValue.Disconnected || m_peerConnectionState == ConnectionStateValue.Disconnecting)
            return;

        if (debugOut.atLeast(DebugLevel.INFO))
            getListener().debugReturn(DebugLevel.INFO, "Disconnect()");

        // All pending queues are cleared first, so the next send carries only the disconnect
        // command. Its ack then stops the connection.
        if (m_outgoingAcknowledgementsList != null)
        {
            synchronized (m_outgoingAcknowledgementsList)
            {
                m_outgoingAcknowledgementsList.clear();
            }
        }
        if (m_sentReliableCommands != null)
        {
            synchronized (m_sentReliableCommands)
            {
                m_sentReliableCommands.clear();
            }
        }
        if (m_channels != null)
        {
            for (EnetChannel c : m_channels.values())
            {
                synchronized (c)
                {
                    c.clearAll();
                }
            }
        }

        // Only a connected peer can get an ack for a disconnect. In any other state the connection
        // is stopped directly.
        if (m_peerConnectionState == ConnectionStateValue.Connected)
        {
            // send disconnect command
            NCommand command = new NCommand(this, NCommand.CT_DISCONNECT, null, (byte) -1);
            queueOutgoingReliableCommand(command);

            if (getTrafficStatsEnabled())
                TrafficStatsOutgoing.CountControlCommand(command.m_size);

            m_peerConnectionState = ConnectionStateValue.Disconnecting;
        }
        else
        {
            // if we aren't in connected state, we can just stop the connection
            m_connection.stopConnection();
        }
    }
    
    /**
    Clear everything after disconnect and report the disconnect.
    */
    void disconnected()
    {
        // The reset runs before the listener is told, so the peer is already disconnected when the
        // callback runs.
        initPeerBase();
        getListener().onStatusChanged(StatusCode.Disconnect);				
    }

    /**
    Stops the running connection immediately. Packages can be lost.
     */
    @Override
    void stopConnection()
    {
        m_connection.stopConnection();
    }

    boolean createAndEnqueueCommand(byte commandType, byte[] payload, byte channelNumber)
    {
        if (payload == null)
            return false;

        EnetChannel channel = m_channels.get(channelNumber);
        // channelNumber must be a key of m_channels, which means -1 or 0 up to the channel count
        // minus one.
        synchronized (channel)
        {
            this.m_byteCountLastOperation = 0;

            // check if we need to fragment this operation into MTU-safe fragments
            int fragmentLength = m_mtu - NCommand.HEADER_UDP_PACK_LENGTH - NCommand.CmdSizeFragmentHeader;
            // The MTU minus the 12 bytes of the package header and the 32 bytes of the fragment
            // header gives the fragment size.
            // For example, an MTU of 1200 gives 1156. A 3000 byte payload then gives (3000 + 1155)
            // / 1156 = 3 fragments at offsets 0, 1156 and 2312, and the last one is 688 bytes.
            if (payload.length > fragmentLength)
            // if we have to fragment
            {
                // get number of fragments
                int fragmentCount = (payload.length + fragmentLength - 1) / fragmentLength;
                // current fragmentOffset
                int fragmentOffset = 0;
                // get the start sequencenumber
                int startSequenceNumber = channel.getOutgoingReliableSequenceNumber() + 1;
                // iterating over total number of fragments
                int fragmentNumber = 0;
                // split length
                int commandFragmentLength = fragmentLength;

                while (fragmentOffset < payload.length)
                {
                    // if bytes remaining is smaller than actual fragment size, we set fragmentLength to the number of remaining bytes
                    // to avoid IndexOutOfBounds exceptions
                    if (payload.length - fragmentOffset < commandFragmentLength)
                        commandFragmentLength = payload.length - fragmentOffset;
                    byte[] tmpPayload = new byte[commandFragmentLength];
                    // copying into tmpPayload
                    System.arraycopy(payload, fragmentOffset, tmpPayload, 0, commandFragmentLength);
                    // building and enqueuing the fragments for sending
                    NCommand command = new NCommand(this, NCommand.CT_SENDFRAGMENT, tmpPayload, channel.getChannelNumber());
                    command.m_fragmentNumber = fragmentNumber;
                    command.m_startSequenceNumber = startSequenceNumber;
                    command.m_fragmentCount = fragmentCount;
                    command.m_totalLength = payload.length;
                    command.m_fragmentOffset = fragmentOffset;
                    // queueOutgoingReliableCommand assigns each fragment its reliable sequence
                    // number.
                    queueOutgoingReliableCommand(command);

                    this.m_byteCountLastOperation += command.m_size;

                    if (getTrafficStatsEnabled())
                    {
                        TrafficStatsOutgoing.CountFragmentOpCommand(command.m_size);
                        TrafficStatsGameLevel.CountOperation(command.m_size);
                    }
                    fragmentOffset += commandFragmentLength; // next fragment offset
                    fragmentNumber++;
                }
            }
            else
            // if we don't need to fragment
            {
                NCommand command = new NCommand(this, commandType, payload, channel.getChannelNumber());
                // NCommand derives the flags from the command type.
                if (command.m_commandFlags == NCommand.FV_RELIABLE)
                {
                    queueOutgoingReliableCommand(command);

                    this.m_byteCountLastOperation += command.m_size;

                    if (getTrafficStatsEnabled())
                    {
                        TrafficStatsOutgoing.CountReliableOpCommand(command.m_size);
                        TrafficStatsGameLevel.CountOperation(command.m_size);
                    }
                }
                else
                {
                    queueOutgoingUnreliableCommand(command);

                    this.m_byteCountLastOperation += command.m_size;

                    if (getTrafficStatsEnabled())
                    {
                        TrafficStatsOutgoing.CountUnreliableOpCommand(command.m_size);
                        TrafficStatsGameLevel.CountOperation(command.m_size);
                    }
                }
            }
        }
        return true;
    }


    /**
     * Send an operation to the destination.
     * @param parameters the operations parameters.
     * @param opCode OperationCode
     * @param sendReliable whether or not operations should be sent reliably.
     * @param channelId channel identifier to send the operation.
     * @param encrypt flag if the data of this operation must be encrypted.
     */
    @Override
    boolean enqueueOperation(TypedHashMap<Byte, Object> parameters, byte opCode, boolean sendReliable, byte channelId, boolean encrypt, byte messageType)
    {
        if (!canSendOperation(channelId))
            return false;

        byte[] opBytes = serializeOperationToMessage(parameters, opCode, encrypt, messageType);

        return createAndEnqueueCommand(sendReliable ? NCommand.CT_SENDRELIABLE : NCommand.CT_SENDUNRELIABLE, opBytes, channelId);
    }

    /**
     * Resets the peer state, the channels and the command lists.
     */
    @Override
    void initPeerBase()
    {
        super.initPeerBase();
        m_peerID = -1;
        // Every reset draws a new challenge. Packets still in flight for the previous connection
        // then fail the check in receiveIncomingCommands.
        m_challenge = SupportClass.ThreadSafeRandom.next();
        m_reliableCommandsSent = 0;
        m_reliableCommandsRepeated = 0;
        m_packetLoss = 0;
        // Channel -1 carries control commands, and channels 0 to channelCount-1 carry operations.
        m_channels = new TypedHashMap<Byte, EnetChannel>(Byte.class, EnetChannel.class);
        m_channels.put((byte) -1, new EnetChannel((byte) -1, m_commandBufferSize));
        for (byte i = 0; i < getChannelCount(); i++)
        {
            m_channels.put(i, new EnetChannel(i, m_commandBufferSize));
        }

        // The lists are replaced, not cleared, so threads that lock them later use the new
        // objects.
        synchronized (m_sentReliableCommands)
        {
            m_sentReliableCommands = new LinkedList<NCommand>();
        }

        synchronized (m_outgoingAcknowledgementsList)
        {
            m_outgoingAcknowledgementsList = new LinkedList<NCommand>();
        }
    }

    /**
     * Sending all outgoing commands. Sends multiple commands with one udp package over the network.
     * <p>Acknowledgements are serialized first. Reliable commands whose round trip timeout expired are queued again,
     * or the peer is disconnected with {@code StatusCode.TimeoutDisconnect} when they were sent too often or timed out.
     * A ping command is added when nothing was received within {@code m_timePingInterval}.</p>
     * @return true if further sends are needed.
     */
    @Override
    boolean sendOutgoingCommands()
    {
        switch (m_peerConnectionState)
        {
            default:
                {
                    if (m_peerConnectionState == ConnectionStateValue.Disconnected)
                        return false;

                    if (!m_connection.isRunning())
                        return false;

                    int remainingCommands = 0;

                    // The buffer, its index and the command count are fields, so only one send may
                    // build a package at a time.
                    synchronized (m_sendOutgoingLockObject)
                    {
                        // Every call starts a new buffer. The first 12 bytes are left for the
                        // header written by sendData.
                        m_udpBuffer = new byte[m_mtu];
                        m_udpBufferIndex = NCommand.HEADER_UDP_PACK_LENGTH;
                        m_udpCommandCount = 0;
                        timeInt = getLocalMsTimestamp() - timeBase;

                        synchronized (m_outgoingAcknowledgementsList)
                        {
                            if (m_outgoingAcknowledgementsList.size() > 0)
                            {
                                // Acks are serialized first, so they always get room in the
                                // package.
                                remainingCommands = serializeToBuffer(m_outgoingAcknowledgementsList);
                            }
                        }

                        // check which commands have to be resent
                        boolean timeoutDisconnect = false;
                        if (!isSendingOnlyAcks() && timeInt > timeoutInt && m_sentReliableCommands.size() > 0)
                        {

                            synchronized (m_sentReliableCommands)
                            {

                                // The list is iterated over a copy because resent commands are
                                // removed from it inside the loop.
                                NCommand[] sentCommands = m_sentReliableCommands.toArray(new NCommand[0]);
                                for (NCommand command : sentCommands)
                                {
                                    if (command != null && timeInt - command.m_commandSentTime > command.m_roundTripTimeout)
                                    {
                                        // A command that was sent more often than allowed, or
                                        // whose overall disconnect deadline passed, ends the
                                        // connection. It is stopped once this lock is released, as
                                        // stopping waits for the receiving thread, which takes the
                                        // lock for acks.
                                        if (command.m_commandSentCount > m_sentCountAllowance || timeInt > command.m_timeoutTime)
                                        {
                                            if (debugOut.atLeast(DebugLevel.INFO))
                                                getListener().debugReturn(DebugLevel.INFO, "Timeout-disconnect! Command: " + command + " now: "
                                                        + timeInt + " challenge: " + Integer.toHexString(m_challenge));
                                            getListener().onStatusChanged(StatusCode.TimeoutDisconnect);
                                            timeoutDisconnect = true;
                                            break;
                                        }

                                        // A resent command keeps its reliable sequence number, so
                                        // the receiver can recognise it as a duplicate. Its round
                                        // trip timeout doubles when it is serialized again.
                                        queueOutgoingReliableCommand(command);
                                        m_sentReliableCommands.remove(command);
                                        m_reliableCommandsRepeated++;

                                        if (debugOut.atLeast(DebugLevel.INFO))
                                            getListener().debugReturn(DebugLevel.INFO,
                                                    "resending command! " + command + " Now=" + timeInt + " Rtt/RttV=" + m_roundTripTime
                                                            + "/" + m_roundTripTimeVariance + "  command.roundTriptimeOut = "
                                                            + command.m_roundTripTimeout + "  lastRoundTripTime=" + m_lastRoundTripTime);
                                    }
                                }
                            }
                        }
                        if (timeoutDisconnect)
                        {
                            m_connection.stopConnection();
                            return false;
                        }

                        // A ping is only added when no reliable command awaits an ack, since such
                        // a command gets an ack of its own. It also needs 12 free bytes in the
                        // buffer.
                        if (!isSendingOnlyAcks() && m_peerConnectionState == ConnectionStateValue.Connected
                                && m_sentReliableCommands.size() == 0 && m_timePingInterval > 0 &&
                                timeInt - timeLastReceive > m_timePingInterval &&
                                m_udpBufferIndex + NCommand.CmdSizePing < m_udpBuffer.length) // check if buffer is full
                        {
                            NCommand command = new NCommand(this, NCommand.CT_PING, null, (byte) -1);
                            queueOutgoingReliableCommand(command);

                            if (getTrafficStatsEnabled())
                                TrafficStatsOutgoing.CountControlCommand(command.m_size);
                        }

                        // send the currently needed reliable commands and unreliable commands
                        if (!isSendingOnlyAcks())
                        {

                            for (EnetChannel channel : m_channels.values())
                            {
                                synchronized (channel)
                                {
                                    remainingCommands += serializeToBuffer(channel.getOutgoingReliableCommandsList());
                                    remainingCommands += serializeToBuffer(channel.getOutgoingUnreliableCommandsList());
                                }
                            }
                        }

                        if (m_udpCommandCount <= 0)
                            return false;

                        if (getTrafficStatsEnabled())
                        {
                            TrafficStatsOutgoing.increaseTotalPacketCount();
                            TrafficStatsOutgoing.addTotalCommandsInPackets(m_udpCommandCount);
                        }

                        sendData(m_udpBuffer, m_udpBufferIndex);

                        // True means commands were left in the queues because the package was
                        // full.
                        return remainingCommands > 0;
                    }
                }
        }
    }

    /**
     * Writes the udp header into the data and sends it through the UDP-object. Send errors are reported to the listener.
     * @param data The package to send, with room for the header in its first 12 bytes.
     * @param length represents the data length.
     */
    void sendData(byte[] data, int length)
    {
        try
        {
            // put peer id + udpCommandCount into the header
            SupportClass.NumberToByteArray(data, 0, m_peerID);
            data[2] = 0;
            data[3] = m_udpCommandCount;
            SupportClass.NumberToByteArray(data, 4, timeInt);
            SupportClass.NumberToByteArray(data, 8, m_challenge);

            m_bytesOut += length; // this does not count the UDP overhead!

            m_connection.sendUdpPackage(data, length);
        }
        catch (IOException ex)
        {
            if (debugOut.atLeast(DebugLevel.ERROR))
                getListener().debugReturn(DebugLevel.ERROR, ex.toString());

            SupportClass.WriteStackTrace(ex, System.err);
        }
    }

    /**
     * Serialize commands into the udp-Buffer.
     * @param commandList List containing commands to serialize and send.
     * @return The number of commands left in the list.
     */
    int serializeToBuffer(List<NCommand> commandList)
    {
        while (commandList.size() > 0)
        {
            if (commandList.toArray()[0] == null)
            {
                commandList.remove(0);
                continue;
            }
            NCommand command = (NCommand) commandList.toArray()[0];

            // The first command that doesn't fit stops the list. Smaller commands behind it are
            // not tried, which keeps their order.
            if (m_udpBufferIndex + command.m_size <= m_udpBuffer.length) // only if command fits completely, we add it to the current udp buffer
            {
                System.arraycopy(command.serialize(), 0, m_udpBuffer, m_udpBufferIndex, command.m_size);
                m_udpBufferIndex += command.m_size;
                m_udpCommandCount++;

                // reliable commands wait for an acknowledgement
                if ((command.m_commandFlags & NCommand.FLAG_RELIABLE) > 0)
                    queueSentCommand(command);

                commandList.remove(0);
            }
            else
            {
                if (debugOut.atLeast(DebugLevel.INFO))
                    getListener()
                            .debugReturn(DebugLevel.INFO, "UDP package is full. Commands in Package: " + m_udpCommandCount + ". Commands left in queue: " +
                                    commandList.size());
                // udp package is full
                break;
            }
        }
        return commandList.size();
    }

    /**
     * Enqueue sent command to the sent Commands List, which is used to wait for an acknowledgement.
     * @param command The Netcommand to enqueue.
     */
    void queueSentCommand(NCommand command)
    {
        command.m_commandSentTime = timeInt;
        command.m_commandSentCount++;

        // roundTripTimeout will be 0 for a just created NCommand. on each resend the timeout is doubled.
        // note: while a command times out at any sending, it will be removed from sent commands and added to the resend queue
        if (command.m_roundTripTimeout == 0)
        {
            // For example, an RTT of 100 and a variance of 20 give 180 ms. Resends then wait 360
            // and then 720. The overall deadline is set only on the first send and never moves.
            command.m_roundTripTimeout = m_roundTripTime + 4 * m_roundTripTimeVariance;
            command.m_timeoutTime = timeInt + m_disconnectTimeout;
        }
        else
            command.m_roundTripTimeout *= 2;

        // we have to check for a possible timeout of a reliable command
        // the timeout is only set if there are no commands in the queue
        synchronized (m_sentReliableCommands)
        {
            // The deadline is only taken from a command that starts an empty list. Otherwise the
            // earlier deadline of the oldest command stays in force.
            if (m_sentReliableCommands.size() == 0)
            {
                timeoutInt = command.m_commandSentTime + command.m_roundTripTimeout;
            }
            m_reliableCommandsSent++;
            m_sentReliableCommands.add(command);
        }

        // The warning fires each time the size reaches a multiple of m_warningSize. For example,
        // with 100 it fires at 100, 200 and so on.
        if (m_sentReliableCommands.size() >= m_warningSize && m_sentReliableCommands.size() % m_warningSize == 0)
        {
            getListener().onStatusChanged(StatusCode.QueueSentWarning);
        }
    }

    /**
     * Enqueue a reliable command to its channel's queue for sending.
     * @param command Command to send.
     */
    void queueOutgoingReliableCommand(NCommand command)
    {
        EnetChannel commandChannel = m_channels.get(command.m_commandChannelID);
        synchronized (commandChannel)
        {
            List<NCommand> outgoingReliableCommands = commandChannel.getOutgoingReliableCommandsList();
            // The size is checked before the add, so the warning fires when the queue already held
            // a multiple of m_warningSize.
            if (outgoingReliableCommands.size() >= m_warningSize && outgoingReliableCommands.size() % m_warningSize == 0)
            {
                getListener().onStatusChanged(StatusCode.QueueOutgoingReliableWarning);
            }
            // A sequence number of 0 means the command was never numbered. Resent commands keep
            // theirs.
            if (command.m_reliableSequenceNumber == 0)
            {
                // if not currently resending, increase command with next reliable sequence number
                command.m_reliableSequenceNumber = commandChannel.nextOutgoingReliableSequenceNumber();
            }
            outgoingReliableCommands.add(command);
        }
    }

    /**
     * Enqueue an unreliable command to its channel's queue for sending.
     * @param command Command to send.
     */
    void queueOutgoingUnreliableCommand(NCommand command)
    {
        EnetChannel commandChannel = m_channels.get(command.m_commandChannelID);
        synchronized (commandChannel)
        {
            List<NCommand> outgoingUnreliableCommands = commandChannel.getOutgoingUnreliableCommandsList();
            if (outgoingUnreliableCommands.size() >= m_warningSize && outgoingUnreliableCommands.size() % m_warningSize == 0)
            {
                getListener().onStatusChanged(StatusCode.QueueOutgoingUnreliableWarning);
            }

            // An unreliable command carries the current reliable number. The receiver dispatches
            // it only after that reliable command has been dispatched.
            command.m_reliableSequenceNumber = commandChannel.getOutgoingReliableSequenceNumber(); // unreliable commands are sequenced before the next reliable command
            command.m_unreliableSequenceNumber = commandChannel.nextOutgoingUnreliableSequenceNumber();

            outgoingUnreliableCommands.add(command);
        }
    }

    /**
     * Enqueue acknowledgements to queue for sending.
     * @param command Command to acknowledge.
     */
    void queueOutgoingAcknowledgement(NCommand command)
    {
        synchronized (m_outgoingAcknowledgementsList)
        {
            if (m_outgoingAcknowledgementsList.size() >= m_warningSize && m_outgoingAcknowledgementsList.size() % m_warningSize == 0)
            {
                getListener().onStatusChanged(StatusCode.QueueOutgoingAcksWarning);
            }
            m_outgoingAcknowledgementsList.add(command);
        }
    }

    /**
     * Executing and dispatching incoming commands.
     * @return True if received commands to dispatch.
     */
    @Override
    boolean dispatchIncomingCommands()
    {
        NCommand command = null;

        runQueuedActions();

        for (EnetChannel channel : m_channels.values())
        {
            synchronized (channel)
            {
                channel.sortIfNeeded(m_limitOfUnreliableCommands);

                // check if first in unreliable queue is the expected one and dispatch
                if (channel.getIncomingUnreliableCommandsList().size() > 0)
                {
                    command = (NCommand) channel.getIncomingUnreliableCommandsList().toArray()[0];
                    if (command != null && command.m_unreliableSequenceNumber > 0)
                    {
                        // An unreliable command waits while the reliable command it follows is
                        // still pending. In that case the reliable queue is tried instead.
                        if (command.m_reliableSequenceNumber <= channel.getIncomingReliableSequenceNumber())
                        {
                            channel.setIncomingUnreliableSequenceNumber(command.m_unreliableSequenceNumber);
                            channel.getIncomingUnreliableCommandsList().remove(0);
                            // break leaves the channel loop, so at most one command is dispatched
                            // per call.
                            break;
                        }
                        else
                        {
                            command = null;
                        }
                    }
                }

                if (command == null && channel.getIncomingReliableCommandsList().size() > 0)
                {
                    do
                    {
                        command = (NCommand) channel.getIncomingReliableCommandsList().toArray()[0];
                        if (command == null)
                            break;

                        // Only the next number after the dispatched one may go out. A gap makes
                        // the channel wait for the missing command.
                        if (command.m_reliableSequenceNumber > channel.getIncomingReliableSequenceNumber() + 1)
                        {
                            command = null;
                            break;
                        }

                        if (command.m_reliableSequenceNumber <= channel.getIncomingReliableSequenceNumber())
                        {
                            channel.getIncomingReliableCommandsList().remove(0);

                            if (debugOut.atLeast(DebugLevel.INFO))
                                getListener().debugReturn(DebugLevel.INFO, "Info: skipped Dispatch of old command " + command +
                                        ". IncomingReliableSeqNr: " + channel.getIncomingReliableSequenceNumber());
                            command = null;
                        }
                    }
                    while (command == null && channel.getIncomingReliableCommandsList().size() > 0);

                    // nothing to dispatch in this channel, try the next one
                    if (command == null)
                        continue;

                    if (command.m_commandType == NCommand.CT_SENDFRAGMENT)
                    {
                        // fragments are still missing
                        if (command.m_fragmentsRemaining > 0)
                        {
                            command = null;
                            break;
                        }

                        // the received fragments have to add up to the total length before the payload is allocated
                        int assembledLength = 0;
                        for (int fragmentSequenceNumber = command.m_startSequenceNumber;
                             fragmentSequenceNumber < command.m_startSequenceNumber + command.m_fragmentCount;
                             fragmentSequenceNumber++)
                        {
                            if (channel.containsReliableSequenceNumber(fragmentSequenceNumber))
                            {
                                NCommand fragment = channel.fetchReliableSequenceNumber(fragmentSequenceNumber);
                                if (fragment.m_payload == null || fragment.m_totalLength != command.m_totalLength)
                                {
                                    assembledLength = -1;
                                    break;
                                }
                                assembledLength += fragment.m_payload.length;
                            }
                        }
                        if (assembledLength != command.m_totalLength)
                        {
                            if (debugOut.atLeast(DebugLevel.ERROR))
                                getListener().debugReturn(DebugLevel.ERROR,
                                        "Fragments do not match the total length of " + command + ". Dropping them.");
                            for (int fragmentSequenceNumber = command.m_startSequenceNumber;
                                 fragmentSequenceNumber < command.m_startSequenceNumber + command.m_fragmentCount;
                                 fragmentSequenceNumber++)
                            {
                                if (channel.containsReliableSequenceNumber(fragmentSequenceNumber))
                                    channel.getIncomingReliableCommandsList().remove(channel.fetchReliableSequenceNumber(fragmentSequenceNumber));
                            }
                            // A mismatched set is dropped as a whole. Moving the dispatched number
                            // to the last fragment lets dispatch go on after the range. For
                            // example, start 5 with count 3 sets it to 7.
                            channel.setIncomingReliableSequenceNumber(command.m_reliableSequenceNumber + command.m_fragmentCount - 1);
                            command = null;
                            break;
                        }

                        // if there are no fragments missing we assemble them into a payload which we can handle
                        byte[] completePayload = new byte[command.m_totalLength];
                        // copy all payloads of fragment into the payload
                        for (int fragmentSequenceNumber = command.m_startSequenceNumber;
                             fragmentSequenceNumber < command.m_startSequenceNumber + command.m_fragmentCount;
                             fragmentSequenceNumber++)
                        {
                            if (channel.containsReliableSequenceNumber(fragmentSequenceNumber))
                            {
                                NCommand fragment = channel.fetchReliableSequenceNumber(fragmentSequenceNumber);
                                System.arraycopy(fragment.m_payload, 0, completePayload, fragment.m_fragmentOffset, fragment.m_payload.length);
                                channel.getIncomingReliableCommandsList().remove(fragment);
                            }
                            else
                            {
                                // a missing fragment is only reported
                                try
                                {
                                    throw new Exception("command.fragmentsRemaining was 0, but not all fragments are found to be combined!");
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }

                        if (debugOut.atLeast(DebugLevel.ALL))
                            getListener().debugReturn(DebugLevel.ALL,
                                    "assembled fragmented payload from " + command.m_fragmentCount + " parts. Dispatching now.");
                        command.m_payload = completePayload;
                        // The dispatched number jumps to the last fragment of the range, which is
                        // the same number the drop path uses.
                        channel.setIncomingReliableSequenceNumber(command.m_reliableSequenceNumber + command.m_fragmentCount - 1);
                        break;
                    }
                    else
                    {
                        // now we have a command which we can dispatch
                        channel.setIncomingReliableSequenceNumber(command.m_reliableSequenceNumber);
                        channel.getIncomingReliableCommandsList().remove(0);
                        break;
                    }
                }
            }
        }

        // actual dispatching
        if (command != null && command.m_payload != null)
        {
            this.m_byteCountCurrentDispatch = command.m_size;

            if (deserializeMessageAndCallback(command.m_payload))
                return true;
        }


        return false;
    }

    /**
     * Receiving data from udpobject, read commands and enqueue for dispatch. Normally called if data received by UDP object.
     * @param inBuff Data received.
     */
    @Override
    void receiveIncomingCommands(byte[] inBuff)
    {
        // The receive timestamp is updated before the challenge check, so it also changes for
        // packets that are dropped.
        m_timestampOfLastReceive = getLocalMsTimestamp();
        ByteBuffer buffer = ByteBuffer.wrap(inBuff);
        buffer.getShort(); // peer id
        buffer.get(); // flags
        byte commandCount = buffer.get();
        int sentTime = buffer.getInt();
        int inChallenge = buffer.getInt();
        m_bytesIn += NCommand.HEADER_UDP_PACK_LENGTH;
        if (getTrafficStatsEnabled())
        {
            TrafficStatsIncoming.increaseTotalPacketCount();
            TrafficStatsIncoming.addTotalCommandsInPackets(commandCount);
        }
        m_serverSentTime = sentTime;

        // Too many commands is only logged, and the packet is still processed.
        if (commandCount > m_commandBufferSize)
            enqueueDebugReturn(DebugLevel.ALL, "too many incoming commands in packet: " + commandCount + " > " + m_commandBufferSize);

        // A packet with another challenge belongs to an earlier connection. The whole packet is
        // dropped, so none of its commands is executed or acknowledged.
        if (inChallenge != m_challenge)
        {
            if (m_peerConnectionState != ConnectionStateValue.Disconnected)
            {
                if (debugOut.atLeast(DebugLevel.ALL))
                    enqueueDebugReturn(DebugLevel.ALL, "Info: received package with wrong challenge. challenge in/out:" + inChallenge + "!=" +
                            m_challenge + " Commands in it: " + commandCount);
            }
            return;
        }

        timeInt = getLocalMsTimestamp() - timeBase;

        // Non-ack commands run later on the dispatching thread in the order they arrive.
        for (int i = 0; i < commandCount; i++)
        {
            final NCommand readCommand = new NCommand(this, buffer);
            if (readCommand.m_commandType != NCommand.CT_ACK)
            {
                enqueueActionForDispatch(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        executeCommand(readCommand);
                    }
                });
            }
            else
            {
                // Receiving order for acknowledgements is very important for RTT and timeouts! So we execute them in the UDP thread.
                executeCommand(readCommand);
            }

            // Reliable Command check (flag bit 0)
            if ((readCommand.m_commandFlags & NCommand.FLAG_RELIABLE) > 0)
            {
                NCommand ackForCommand = NCommand.createAck(this, readCommand, sentTime);
                queueOutgoingAcknowledgement(ackForCommand);

                if (getTrafficStatsEnabled())
                    TrafficStatsOutgoing.CountControlCommand(ackForCommand.m_size);
            }
        }
    }

    /**
     * Executing received commands.
     * @param command The command to execute.
     */
    boolean executeCommand(NCommand command)
    {

        boolean success = true;
        switch (command.m_commandType)
        {
            case NCommand.CT_ACK:
                {
                    if (getTrafficStatsEnabled())
                        TrafficStatsIncoming.CountControlCommand(command.m_size);

                    timeLastReceive = timeInt;
                    // The ack echoes the local time at which the acknowledged package was sent.
                    m_lastRoundTripTime = timeInt - command.m_ackReceivedSentTime;
                    NCommand removedCommand = removeSentReliableCommand(command.m_ackReceivedReliableSequenceNumber, command.m_commandChannelID);
                    if (removedCommand != null)
                    {
                        if (removedCommand.m_commandType == NCommand.CT_EG_SERVERTIME)
                        {
                            // A sample slower than the average RTT is not trusted for the offset,
                            // so a new time request is sent instead.
                            if (m_lastRoundTripTime <= m_roundTripTime)
                            {
                                // m_serverSentTime comes from the header of the packet that
                                // carried this ack, because acks run on the receiving thread. For
                                // example, a server time of 50000 with an RTT of 80 and a local
                                // time of 20000 gives an offset of 50000 + 40 - 20000 = 30040.
                                m_serverTimeOffset = m_serverSentTime + (m_lastRoundTripTime >> 1) - getLocalMsTimestamp();
                                m_serverTimeOffsetIsAvailable = true;
                            }
                            else
                            {
                                fetchServerTimestamp();
                            }
                        }
                        else
                        {
                            updateRoundTripTimeAndVariance(m_lastRoundTripTime);
                            // check if we just received an ack for a disconnect
                            // if so, stop the connection
                            if (removedCommand.m_commandType == NCommand.CT_DISCONNECT && m_peerConnectionState == ConnectionStateValue.Disconnecting)
                            {
                                if (debugOut.atLeast(DebugLevel.INFO))
                                    enqueueDebugReturn(DebugLevel.INFO, "Received disconnect ACK by server");
                                // stop the connection on the dispatching thread
                                enqueueActionForDispatch(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        m_connection.stopConnection();
                                    }
                                });
                            }
                            else if (removedCommand.m_commandType == NCommand.CT_CONNECT)
                            {
                                // The ack of the connect command replaces the RTT with this single
                                // measurement instead of averaging it.
                                m_roundTripTime = m_lastRoundTripTime;
                            }
                        }
                    }
                }
                break;

            case NCommand.CT_VERIFYCONNECT: // connection verified by the server
                {
                    if (getTrafficStatsEnabled())
                        TrafficStatsIncoming.CountControlCommand(command.m_size);

                    // Verification by the server is the only place where the state becomes
                    // Connected. The init bytes carrying the appID go out reliably on channel 0.
                    if (m_peerConnectionState == ConnectionStateValue.Connecting)
                    {
                        // send the init request now
                        command = new NCommand(this, NCommand.CT_SENDRELIABLE, INIT_BYTES, (byte) 0);
                        queueOutgoingReliableCommand(command);

                        if (getTrafficStatsEnabled())
                            TrafficStatsOutgoing.CountControlCommand(command.m_size);

                        m_peerConnectionState = ConnectionStateValue.Connected;
                        // Note: don't dispatch here. otherwise ordering changes!
                    }
                }
                break;

            case NCommand.CT_DISCONNECT:
                {
                    if (getTrafficStatsEnabled())
                        TrafficStatsIncoming.CountControlCommand(command.m_size);

                    StatusCode reason = StatusCode.DisconnectByServer;

                    // The reserved byte selects the reason, and unknown values stay
                    // DisconnectByServer.
                    if (command.m_reservedByte == 1)
                    {
                        reason = StatusCode.DisconnectByServerLogic;
                    }
                    else if (command.m_reservedByte == 3)
                    {
                        reason = StatusCode.DisconnectByServerUserLimit;
                    }

                    if (debugOut.atLeast(DebugLevel.INFO))
                        getListener().debugReturn(DebugLevel.INFO,
                                "Server sent disconnect. PeerId: " + m_peerID + " RTT/Variance:" + m_roundTripTime + "/" + m_roundTripTimeVariance);

                    // the disconnect is reported directly, before the connection is stopped
                    getListener().onStatusChanged(reason);
                    m_connection.stopConnection();
                }
                break;

            case NCommand.CT_CONNECT:
            case NCommand.CT_PING:
                if (getTrafficStatsEnabled())
                    TrafficStatsIncoming.CountControlCommand(command.m_size);
                break;

            case NCommand.CT_SENDUNRELIABLE:
                if (getTrafficStatsEnabled())
                    TrafficStatsIncoming.CountUnreliableOpCommand(command.m_size);

                // Operations arriving before the connection is verified are dropped, though
                // reliable ones are still acknowledged.
                if (m_peerConnectionState == ConnectionStateValue.Connected)
                    success = queueIncomingCommand(command);
                break;

            case NCommand.CT_SENDRELIABLE:
                if (getTrafficStatsEnabled())
                    TrafficStatsIncoming.CountReliableOpCommand(command.m_size);

                if (m_peerConnectionState == ConnectionStateValue.Connected)
                    success = queueIncomingCommand(command);
                break;

            case NCommand.CT_SENDFRAGMENT:
                if (getTrafficStatsEnabled())
                    TrafficStatsIncoming.CountFragmentOpCommand(command.m_size);

                if (m_peerConnectionState == ConnectionStateValue.Connected)
                {
                    // These bounds keep every fragment inside its total length, so the copy into
                    // the assembled payload can't run out of range. Fragments that fail them are
                    // neither queued nor counted.
                    if (command.m_fragmentCount <= 0 || command.m_fragmentNumber < 0 || command.m_fragmentOffset < 0 ||
                            command.m_fragmentNumber > command.m_fragmentCount ||
                            command.m_fragmentCount > command.m_totalLength ||
                            command.m_fragmentOffset >= command.m_totalLength ||
                            command.m_fragmentOffset + command.m_payload.length > command.m_totalLength)
                    {
                        if (debugOut.atLeast(DebugLevel.ERROR))
                            getListener().debugReturn(DebugLevel.ERROR, "Received fragment has bad size: " + command);
                        break;
                    }

                    success = queueIncomingCommand(command);
                    if (success)
                    {
                        // The channel exists because queueIncomingCommand succeeded for it.
                        EnetChannel channel = m_channels.get(command.m_commandChannelID);
                        synchronized (channel)
                        {
                            // The start fragment counts itself and each fragment of its range
                            // already queued. Fragments that arrive later count themselves down on
                            // the queued start fragment. Fragments that arrive before the start
                            // fragment are only counted when it arrives. For example, with a count
                            // of 3, if the two others are already queued, the start fragment
                            // reaches 0 remaining.
                            if (command.m_reliableSequenceNumber == command.m_startSequenceNumber)
                            {
                                command.m_fragmentsRemaining--;
                                // now that we have received the start-frag. for all missing fragments:
                                // check if the fragment was received reliably
                                for (NCommand queued : channel.getIncomingReliableCommandsList())
                                {
                                    if (command.m_fragmentsRemaining <= 0)
                                        break;
                                    if (queued != null && queued.m_reliableSequenceNumber > command.m_startSequenceNumber &&
                                            queued.m_reliableSequenceNumber < command.m_startSequenceNumber + command.m_fragmentCount)
                                        command.m_fragmentsRemaining--;
                                }
                            }
                            else if (channel.containsReliableSequenceNumber(command.m_startSequenceNumber))
                            // if we received a reliable fragment, we decrease the fragmentsRemaining-counter in the start fragment
                            {
                                NCommand startCmd = channel.fetchReliableSequenceNumber(command.m_startSequenceNumber);
                                startCmd.m_fragmentsRemaining--;
                            }
                        }
                    }
                }
                break;

            default:
                break;
        }
        return success;
    }

    /**
     * Manages command received in incoming queues.
     * @param command Command enqueued to the associated {@code channel}s queue.
     */
    boolean queueIncomingCommand(NCommand command)
    {
        EnetChannel channel = m_channels.get(command.m_commandChannelID);
        // Commands for unknown channels are rejected and never queued.
        if (channel == null)
        {
            if (debugOut.atLeast(DebugLevel.ERROR))
                getListener().debugReturn(DebugLevel.ERROR, "Received command for non-existing channel: " + command.m_commandChannelID);
            return false;
        }
        synchronized (channel)
        {

            if (debugOut.atLeast(DebugLevel.ALL))
                getListener().debugReturn(DebugLevel.ALL,
                        "queueIncomingCommand( " + command + " )  -  incomingReliableSequenceNumber: "
                                + channel.getIncomingReliableSequenceNumber());

            // Other flags than reliable and unreliable are not queued.
            if (command.m_commandFlags == NCommand.FV_RELIABLE)
            {
                // if sequence number is already dispatched, we can delete this operation as we already know it
                if (command.m_reliableSequenceNumber <= channel.getIncomingReliableSequenceNumber())
                {
                    if (debugOut.atLeast(DebugLevel.INFO))
                        getListener().debugReturn(DebugLevel.INFO, "incoming command " + command.toString() +
                                " is old (not saving it). Dispatched incomingReliableSequenceNumber: " +
                                channel.getIncomingReliableSequenceNumber());
                    return false;
                }

                // first check for duplicates (command was sent earlier than and received multiple times)
                if (channel.containsReliableSequenceNumber(command.m_reliableSequenceNumber))
                {
                    if (debugOut.atLeast(DebugLevel.INFO))
                        getListener().debugReturn(DebugLevel.INFO, "Info: command was received before! Old/New: "
                                + channel.fetchReliableSequenceNumber(command.m_reliableSequenceNumber)
                                + "/" + command + " inReliableSeq#: " + channel.getIncomingReliableSequenceNumber() +
                                " first in queue: " + channel.getIncomingReliableCommandsList().toArray()[0]);
                    return false;
                }

                if (channel.getIncomingReliableCommandsList().size() >= m_warningSize &&
                        channel.getIncomingReliableCommandsList().size() % m_warningSize == 0)
                {
                    getListener().onStatusChanged(StatusCode.QueueIncomingReliableWarning);
                }

                // we sort them before dispatching next time (rather than inserting in order)
                channel.getIncomingReliableCommandsList().add(command);
                // The queue is sorted by dispatchIncomingCommands rather than on insert.
                channel.m_incomingReliableCommandsListNeedsSort = true;
                return true;
            }
            else if (command.m_commandFlags == NCommand.FV_UNRELIABLE)
            {
                if (debugOut.atLeast(DebugLevel.ALL))
                    getListener().debugReturn(DebugLevel.ALL, "unreliable. local: " + channel.getIncomingReliableSequenceNumber() +
                            "/" + channel.getIncomingUnreliableSequenceNumber() + " incoming: " + command.m_reliableSequenceNumber +
                            "/" + command.m_unreliableSequenceNumber);

                // use dispatched seq# for checking if the incoming seqNr is dispatched or not
                if (command.m_reliableSequenceNumber < channel.getIncomingReliableSequenceNumber())
                {
                    if (debugOut.atLeast(DebugLevel.INFO))
                        getListener().debugReturn(DebugLevel.INFO, "incoming reliable-seq# < Dispatched-rel-seq#. not saved.");
                    return true;
                }

                // next check for old unreliable commands
                if (command.m_unreliableSequenceNumber <= channel.getIncomingUnreliableSequenceNumber())
                {
                    if (debugOut.atLeast(DebugLevel.INFO))
                        getListener().debugReturn(DebugLevel.INFO, "incoming unreliable-seq# < Dispatched-unrel-seq#. not saved.");
                    return true;
                }

                // check for duplicate usrcmds
                if (channel.containsUnreliableSequenceNumber(command.m_unreliableSequenceNumber))
                {
                    if (debugOut.atLeast(DebugLevel.INFO))
                    {
                        // look up the queued command with the same unreliable sequence number
                        NCommand oldCommand = null;
                        for (NCommand queued : channel.getIncomingUnreliableCommandsList())
                        {
                            if (queued != null && queued.m_unreliableSequenceNumber == command.m_unreliableSequenceNumber)
                            {
                                oldCommand = queued;
                                break;
                            }
                        }
                        getListener().debugReturn(DebugLevel.INFO,
                                "command was received before! Old/New: " + oldCommand
                                        + "/" + command);
                    }
                    return false;
                }

                if (channel.getIncomingUnreliableCommandsList().size() >= m_warningSize &&
                        channel.getIncomingUnreliableCommandsList().size() % m_warningSize == 0)
                {
                    getListener().onStatusChanged(StatusCode.QueueIncomingUnreliableWarning);
                }

                channel.getIncomingUnreliableCommandsList().add(command);
                channel.m_incomingUnreliableCommandsListNeedSort = true;
                return true;
            }

            return false;
        }
    }

    /**
     * removes an acknowledged command from the list of sent reliable commands.
     * @param ackReceivedReliableSequenceNumber reliable sequence number..
     * @param ackReceivedChannel the channel of the acknowledged command.
     * @return the removed command or null if none was found.
     */
    NCommand removeSentReliableCommand(int ackReceivedReliableSequenceNumber, int ackReceivedChannel)
    {
        NCommand found = null;
        synchronized (m_sentReliableCommands)
        {
            for (NCommand result : m_sentReliableCommands)
            {
                if (result != null && result.m_reliableSequenceNumber == ackReceivedReliableSequenceNumber &&
                        result.m_commandChannelID == ackReceivedChannel)
                {
                    found = result;
                    break;
                }
            }

            if (found != null)
            {
                m_sentReliableCommands.remove(found);
                if (m_sentReliableCommands.size() > 0)
                {
                    // After an ack, the deadline moves to the head of the list, which is the
                    // oldest command still waiting.
                    timeoutInt = ((NCommand) m_sentReliableCommands.toArray()[0]).m_commandSentTime +
                            ((NCommand) m_sentReliableCommands.toArray()[0]).m_roundTripTimeout;
                }
            }
            else if (debugOut.value() >= DebugLevel.ALL.value())
            {
                // don't report while connected or waiting for the disconnect ack
                if (m_peerConnectionState != ConnectionStateValue.Connected && m_peerConnectionState != ConnectionStateValue.Disconnecting)
                {
                    getListener().debugReturn(DebugLevel.ALL,
                            String.format("No sent command for ACK (Ch: %d Sq#: %d). PeerState: %s.",
                                    ackReceivedChannel, ackReceivedReliableSequenceNumber, m_peerConnectionState));
                }
            }
            return found;
        }
    }

    /**
     * Create a string of the commands.
     * @param list Commands to be listed.
     * @return Commands listed in a string.
     */
    String commandListToString(NCommand[] list)
    {
        // The list is only built when the debug level is ALL.
        if (debugOut.value() < DebugLevel.ALL.value())
        {
            return new String();
        }
        StringBuilder tmp = new StringBuilder();
        for (int i = 0; i < list.length; i++)
        {
            tmp.append(i + "=");
            tmp.append(list[i]);
            tmp.append(" # ");
        }
        return tmp.toString();
    }
}
