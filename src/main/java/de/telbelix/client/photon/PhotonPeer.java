/*
 * Public facade for a network peer that hands nearly all state and work to a PeerBase backend. The
 * protocol picks the backend: TPeer for Tcp, EnetPeer for Udp. Most getters and setters read or
 * write that backend's fields directly. Three private lock objects order the work: the dispatch
 * lock guards incoming dispatch and the send lock guards outgoing sends. Connect, disconnect and
 * stopThread hold both locks, dispatch first, and the enqueue lock guards opCustom. A caller
 * connects, then calls service repeatedly; channel count and MTU can only change while the peer
 * reports Disconnected.
 */
package de.telbelix.client.photon;

import de.telbelix.client.photon.enums.ConnectionProtocol;
import de.telbelix.client.photon.enums.ConnectionStateValue;
import de.telbelix.client.photon.enums.DebugLevel;
import de.telbelix.client.photon.enums.PeerStateValue;

import java.lang.reflect.Method;


public abstract class PhotonPeer
{
	public DebugLevel getDebugOut()
	{
		return this.peerBase.debugOut;
	}

	public void setDebugOut(DebugLevel value)
	{
		this.peerBase.debugOut = value;
	}

	public IPhotonPeerListener getListener()
	{
		return this.peerBase.getListener();
	}

	protected void setListener(IPhotonPeerListener value)
	{
		this.peerBase.setListener(value);
	}

	public long getBytesIn()
	{
		return peerBase.getBytesIn();
	}

	public long getBytesOut()
	{
		return peerBase.getBytesOut();
	}

	public TrafficStatsGameLevel TrafficStatsGameLevel()
	{
		return peerBase.TrafficStatsGameLevel;
	}

	public Boolean getTrafficStatsEnabled()
	{
		return peerBase.getTrafficStatsEnabled();
	}

	public void setTrafficStatsEnabled(Boolean value)
	{
		peerBase.setTrafficStatsEnabled(value);
	}

	public long TrafficStatsElapsedMs()
	{
		return peerBase.TrafficStatsEnabledTime();
	}

	public void TrafficStatsReset()
	{
		// Counters are reinitialised first, then collection is switched on, so stats restart from
		// zero even if they were disabled before.
		peerBase.InitializeTrafficStats();
		peerBase.setTrafficStatsEnabled(true);
	}

	public TrafficStats TrafficStatsIncoming()
	{
		return peerBase.TrafficStatsIncoming;
	}

	public TrafficStats TrafficStatsOutgoing()
	{
		return peerBase.TrafficStatsOutgoing;
	}

	public int getByteCountCurrentDispatch()
	{
		return peerBase.getByteCountCurrentDispatch();
	}

	public int getByteCountLastOperation()
	{
		return peerBase.getByteCountLastOperation();
	}

	/**
	 * Connect, disconnect and stopThread always take this lock nested inside DispatchLockObject;
	 * any new code holding both must use the same order, or two threads could deadlock.
	 */
	private Object SendOutgoingLockObject = new Object();
	private Object DispatchLockObject = new Object();

	public PeerStateValue getPeerState()
	{
		// Checked before the numeric mapping below, because a Connected peer would otherwise map
		// to the state with Connected's value instead of InitializingApplication.
		if (peerBase.getPeerConnectionState() == ConnectionStateValue.Connected &&
				!peerBase.isApplicationInitialized()) return PeerStateValue.InitializingApplication;
		// Returns the first PeerStateValue whose numeric value equals the backend connection
		// state's value.
		for (PeerStateValue val : PeerStateValue.values())
		{
			if (peerBase.getPeerConnectionState().value() == val.value()) return val;
		}
		// When no value matches, a stack trace is printed and the method returns null.
		try
		{
			throw new Exception("Found ConnectionStateValue that doesn't contained in PeerStateValue!");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public String getPeerID()
	{
		return this.peerBase.getPeerIDString();
	}

	public int getCommandBufferSize()
	{
		return this.peerBase.m_commandBufferSize;
	}

	public void setCommandBufferSize(int size)
	{
		this.peerBase.m_commandBufferSize = size;
	}

	public int getLimitOfUnreliableCommands()
	{
		return this.peerBase.m_limitOfUnreliableCommands;
	}

	public void setLimitOfUnreliableCommands(int value)
	{
		this.peerBase.m_limitOfUnreliableCommands = value;
	}

	public int getQueuedIncomingCommands()
	{
		return this.peerBase.getQueuedIncomingCommandsCount();
	}

	public int getQueuedOutgoingCommands()
	{
		return this.peerBase.getQueuedOutgoingCommandsCount();
	}

	public byte getChannelCount()
	{
		return this.peerBase.m_channelCount;
	}

	public void setChannelCount(byte value)
	{
		// A null state from getPeerState is also not Disconnected, so it is rejected too. A
		// rejected value only prints a stack trace, and the stored count stays unchanged.
		if (value == 0 || this.getPeerState() != PeerStateValue.Disconnected)
		{
			{
				try
				{
					throw new Exception("ChannelCount can only be set while disconnected and must be > 0.");
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			return;
		}

		this.peerBase.m_channelCount = value;
	}

	public int getWarningSize()
	{
		return this.peerBase.m_warningSize;
	}

	public void setWarningSize(int value)
	{
		this.peerBase.m_warningSize = value;
	}

	public int getSentCountAllowance()
	{
		return this.peerBase.m_sentCountAllowance;
	}

	public void setSentCountAllowance(int value)
	{
		this.peerBase.m_sentCountAllowance = value;
	}

	public int getTimePingInterval()
	{
		return this.peerBase.m_timePingInterval;
	}

	public void setTimePingInterval(int value)
	{
		this.peerBase.m_timePingInterval = value;
	}





	public int getDisconnectTimeout()
	{
		return this.peerBase.m_disconnectTimeout;
	}

	public void setDisconnectTimeout(int value)
	{
		this.peerBase.m_disconnectTimeout = value;
	}

	public int getServerTimeInMilliSeconds()
	{
		// Adds the server offset to local time once the offset is known; for example, offset 5000
		// and local 1200 give 6200. Before that the result is 0, and the int sum can wrap.
		return this.peerBase.m_serverTimeOffsetIsAvailable ? this.peerBase.m_serverTimeOffset + this.getLocalTimeInMilliSeconds()
		: 0;
	}

	public int getLocalTimeInMilliSeconds()
	{
		return this.peerBase.getLocalMsTimestamp();
	}

	public int getRoundTripTime()
	{
		return this.peerBase.m_roundTripTime;
	}

	public int getRoundTripTimeVariance()
	{
		return this.peerBase.m_roundTripTimeVariance;
	}



	public int getTimestampOfLastSocketReceive()
	{
		return this.peerBase.m_timestampOfLastReceive;
	}

	public String getServerAddress()
	{
		return this.peerBase.getServerAddress();
	}

	public ConnectionProtocol getUsedProtocol()
	{
		return this.peerBase.usedProtocol;
	}

	public int getMaximumTransferUnit()
	{
		return this.peerBase.m_mtu;
	}

	public void setMaximumTransferUnit(int value)
	{
		// Same rule as channel count: outside Disconnected the call prints a stack trace and
		// leaves the MTU unchanged.
		if (this.getPeerState() != PeerStateValue.Disconnected)
		{
			{
				try
				{
					throw new Exception("MaximumTransferUnit is only settable while disconnected. State: " + this.getPeerState());
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			return;
		}

		// smallest MTU accepted
		if (value < 520)
		{
			// For example, 300 is raised to 520; larger values are stored as given, with no upper
			// bound here.
			value = 520;
		}

		this.peerBase.m_mtu = value;
	}

	static short peerCount;

	/**
	 * Set only by the protocol constructor and shared by every accessor in this class.
	 */
	PeerBase peerBase;

	/**
	 * A protocol other than Tcp or Udp leaves peerBase null.
	 */
	protected PhotonPeer(ConnectionProtocol protocolType)
	{
		if (protocolType == ConnectionProtocol.Tcp)
		{
			this.peerBase = new TPeer();
			this.peerBase.usedProtocol = protocolType;
		}
		else if (protocolType == ConnectionProtocol.Udp)
		{
			this.peerBase = new EnetPeer();
			this.peerBase.usedProtocol = protocolType;
		}
	}

	public PhotonPeer(IPhotonPeerListener listener, ConnectionProtocol protocolType)
	{
		// The backend is built before the listener check, so a null listener throws
		// RuntimeException after construction has begun.
		this(protocolType);

		if (listener == null)
			throw new RuntimeException("listener cannot be null");
		this.setListener(listener);
	}

	public PhotonPeer(IPhotonPeerListener listener)
	{
		// Defaults to Udp, which selects EnetPeer.
		this(listener, ConnectionProtocol.Udp);
	}

	public PhotonPeer(IPhotonPeerListener listener, boolean useTcp)
	{
		this(listener, useTcp ? ConnectionProtocol.Tcp : ConnectionProtocol.Udp);
	}

	@SuppressWarnings("NullableProblems")
	public boolean connect(String serverAddress, String applicationName)
	{
		synchronized (this.DispatchLockObject)
		{
			synchronized (this.SendOutgoingLockObject)
			{
				// Uses connection type 0; the overload below lets callers pass another type.
				return this.peerBase.connect(serverAddress, applicationName, (byte) 0);
			}
		}
	}

	@SuppressWarnings("NullableProblems")
	public boolean connect(String serverAddress, String applicationName, byte connectionType)
	{
		synchronized (this.DispatchLockObject)
		{
			synchronized (this.SendOutgoingLockObject)
			{
				return this.peerBase.connect(serverAddress, applicationName, connectionType);
			}
		}
	}

	public void disconnect()
	{
		synchronized (this.DispatchLockObject)
		{
			synchronized (this.SendOutgoingLockObject)
			{
				this.peerBase.disconnect();
			}
		}
	}

	public void stopThread()
	{
		synchronized (this.DispatchLockObject)
		{
			synchronized (this.SendOutgoingLockObject)
			{
				this.peerBase.stopConnection();
			}
		}
	}

	public void fetchServerTimestamp()
	{
		this.peerBase.fetchServerTimestamp();
	}

	public boolean isEncryptionAvailable()
	{
		return this.peerBase.isEncryptionAvailable();
	}

	public boolean isSendingOnlyAcks()
	{
		return this.peerBase.isSendingOnlyAcks();
	}

	/**
	 * Takes only the send lock, so the flag cannot change in the middle of a send.
	 */
	public void setSendingOnlyAcks(boolean value)
	{
		synchronized (this.SendOutgoingLockObject)
		{
			this.peerBase.setSendingOnlyAcks(value);
		}
	}

	/**
	 * Must succeed before any opCustom call with encrypt set, since those check
	 * isEncryptionAvailable.
	 */
	public boolean establishEncryption()
	{
		return this.peerBase.exchangeKeysForEncryption();
	}

	public void service()
	{
		// Repeats until dispatch returns false, so all queued incoming commands are handled before
		// one send. Each call takes and releases the dispatch lock separately.
		while (this.dispatchIncomingCommands())
		{
		}
		this.sendOutgoingCommands();
	}

	public boolean sendOutgoingCommands()
	{
		// Game-level counters are updated before and outside the send lock.
		if (this.getTrafficStatsEnabled())
		{
			this.TrafficStatsGameLevel().SendOutgoingCommandsCalled();
		}
		synchronized (this.SendOutgoingLockObject)
		{
			return this.peerBase.sendOutgoingCommands();
		}
	}

	public boolean dispatchIncomingCommands()
	{
		// Reset before dispatching, so getByteCountCurrentDispatch reports only bytes from this
		// call.
		this.peerBase.setByteCountCurrentDispatch(0);

		if (this.getTrafficStatsEnabled())
		{
			this.TrafficStatsGameLevel().DispatchIncomingCommandsCalled();
		}
		synchronized (this.DispatchLockObject)
		{
			return this.peerBase.dispatchIncomingCommands();
		}
	}

	/**
	 * A lock separate from the send lock, so operations can be enqueued while a send holds
	 * SendOutgoingLockObject.
	 */
	private Object EnqueueLock = new Object();

	public String VitalStatsToString(Boolean all)
	{
		if (this.TrafficStatsGameLevel() == null)
		{
			return "Stats not available. Use PhotonPeer.TrafficStatsEnabled.";
		}
		// Elapsed seconds use integer division, so 2500 ms shows as 2. The full form adds incoming
		// and outgoing traffic stats after the game-level ones.
		if (!all)
		{
			return "Rtt(variance): " + this.getRoundTripTime() + "(" + this.getRoundTripTimeVariance() + ").\n Ms since last receive: " + (this.peerBase.getLocalMsTimestamp() - this.getTimestampOfLastSocketReceive()) + ".\n Stats elapsed: " + this.TrafficStatsElapsedMs() / 1000 + "sec.\n" + this.TrafficStatsGameLevel().ToStringVitalStats();
		}
		else
		{
			return "Rtt(variance): " + this.getRoundTripTime() + "(" + this.getRoundTripTimeVariance() + ").\nMs since last receive:" + (this.peerBase.getLocalMsTimestamp() - this.getTimestampOfLastSocketReceive()) + ".\nStats elapsed:\n" + this.TrafficStatsGameLevel().ToStringVitalStats() + "\n" + this.TrafficStatsIncoming().ToString() + "\n" + this.TrafficStatsOutgoing().ToString() + "\nTrafficStats active: " + this.TrafficStatsElapsedMs() / 1000 + "sec. ";
		}
	}

	public boolean opCustom(final byte customOpCode, TypedHashMap<Byte, Object> customOpParameters, boolean sendReliable)
	{
		// Sends on channel 0 without encryption.
		return this.opCustom(customOpCode, customOpParameters, sendReliable, (byte) 0);
	}

	public boolean opCustom(final byte customOpCode, TypedHashMap<Byte, Object> customOpParameters, boolean sendReliable, byte channelId)
	{
		synchronized (this.EnqueueLock)
		{
			// Encryption is always off here, so no key check is needed.
			return this.peerBase.enqueueOperation(customOpParameters, customOpCode, sendReliable, channelId, false);
		}
	}

	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	public boolean opCustom(final byte customOpCode, TypedHashMap<Byte, Object> customOpParameters, boolean sendReliable, byte channelId, boolean encrypt)
	{
		// Throws before the lock is taken if encryption is requested before a key exchange has
		// made it available.
		if (encrypt && !this.isEncryptionAvailable())
		{
			throw new IllegalArgumentException("Can't use encryption yet. Exchange keys first.");
		}

		synchronized (this.EnqueueLock)
		{
			return this.peerBase.enqueueOperation(customOpParameters, customOpCode, sendReliable, channelId, encrypt);
		}
	}

	@SuppressWarnings({"BooleanMethodIsAlwaysInverted", "UnusedReturnValue"})
	public boolean opCustom(OperationRequest operationRequest, boolean sendReliable, byte channelId, boolean encrypt)
	{
		if (encrypt && !this.isEncryptionAvailable())
		{
			throw new IllegalArgumentException("Can't use encryption yet. Exchange keys first.");
		}

		synchronized (this.EnqueueLock)
		{
			// Unpacks the request's code and parameters into the same enqueue call that the other
			// overloads use.
			return this.peerBase.enqueueOperation(operationRequest.Parameters, operationRequest.OperationCode, sendReliable, channelId, encrypt);
		}
	}

	@SuppressWarnings("UnusedReturnValue")
	public static boolean registerType(Class<?> customType, byte code, Method serializeMethod, Method constructor)
	{
		// Static, so registration goes to Protocol and is shared by all peers rather than stored
		// in this instance.
		return Protocol.tryRegisterType(customType, code, serializeMethod, constructor);
	}


}
