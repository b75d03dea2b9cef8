package de.telbelix.client.photon;

import de.telbelix.client.photon.enums.ConnectionStateValue;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.text.MessageFormat;

class NCommand implements Comparable
{
	byte m_commandFlags;
	static final int FLAG_RELIABLE = 1 << 0;
	final int FLAG_UNSEQUENCED = 1 << 1;
	
	static final byte FV_UNRELIABLE = 0;
	static final byte FV_RELIABLE = 1;
	final byte FV_UNRELIABLE_UNSEQUENCED = 2;

	byte m_commandType;
	static final byte CT_NONE = 0;
	static final byte CT_ACK = 1;
	static final byte CT_CONNECT = 2;
	static final byte CT_VERIFYCONNECT = 3;
	static final byte CT_DISCONNECT = 4;
	static final byte CT_PING = 5;
	static final byte CT_SENDRELIABLE = 6;
	static final byte CT_SENDUNRELIABLE = 7;
	static final byte CT_SENDFRAGMENT = 8;
	static final byte CT_EG_SERVERTIME = 12;


	byte m_commandChannelID;

	int m_reliableSequenceNumber;

	int m_unreliableSequenceNumber;

	int m_unsequencedGroupNumber;

	byte m_reservedByte;

	int m_startSequenceNumber;

	int m_fragmentCount;

	int m_fragmentNumber;

	int m_totalLength;

	int m_fragmentOffset;

	int m_fragmentsRemaining;

	byte[] m_payload;

	int m_commandSentTime; // the millisecond timestamp this command was put into an UDP package

	byte m_commandSentCount;

	int m_roundTripTimeout;

	int m_timeoutTime;

	int m_ackReceivedReliableSequenceNumber;

	int m_ackReceivedSentTime;


	static final int HEADER_UDP_PACK_LENGTH = 12;
	/** Size of an Enet CommandHeader in UDP package. */
	static final int HEADER_LENGTH = 12;

	static final int HEADER_FRAGMENT_LENGTH = 32;

	// size of a command NOT INCLUDING payload (which is variable and therefore not in the const)
	static final int CmdSizeMinimum = HEADER_LENGTH;
	static final int CmdSizeAck = HEADER_LENGTH + 8;
	static final int CmdSizeConnect = HEADER_LENGTH + 32;
	static final int CmdSizeVerifyConnect = CmdSizeConnect;
	static final int CmdSizeDisconnect = HEADER_LENGTH;
	static final int CmdSizePing = HEADER_LENGTH;
	static final int CmdSizeReliableHeader = HEADER_LENGTH;
	static final int CmdSizeUnreliableHeader = CmdSizeReliableHeader + 4; // additional int (= 4 bytes) for unreliable sequence number
	static final int CmdSizeFragmentHeader = HEADER_FRAGMENT_LENGTH;
	
	/** The complete command (byte[]). Accesible via serialize(). */
	private byte[] m_completeCommand;
	
	// just a value until m_completeCommand[] gets assigned
	int m_size;

	/**
	 * Create a command for sending. Header values like seq. number get defined on sending.
	 * @param base the peers base
	 * @param commandType the command type
	 * @param payload byte[] of payload data, or NULL
	 * @param channel command's channel number (byte)
	 */
	NCommand(EnetPeer base, byte commandType, byte[] payload, byte channel)
	{
		m_commandType = commandType;
		m_commandFlags = FLAG_RELIABLE;
		m_commandChannelID = channel;
		m_payload = payload;
		m_size = HEADER_LENGTH;
		switch(m_commandType)
		{
			case CT_ACK:
				m_size = CmdSizeAck;
				m_commandFlags = FV_UNRELIABLE;
				// payload is already set
				break;

			case CT_CONNECT:
				m_size = CmdSizeConnect;
				m_payload = new byte[32];

				m_payload[0] = 0x00;
				m_payload[1] = 0x00;

				SupportClass.NumberToByteArray( m_payload, 2, (short)base.m_mtu );
				m_payload[4] = 0x00;
				m_payload[5] = 0x00;
				m_payload[6] = (byte) 0x80;
				m_payload[7] = 0x00;
				m_payload[11] = base.getChannelCount();
				m_payload[15] = 0x00;
				m_payload[19] = 0x00;
				m_payload[22] = 0x13;
				m_payload[23] = (byte) 0x88;
				m_payload[27] = 0x02;
				m_payload[31] = 0x02;
				break;

			case CT_DISCONNECT:
				m_size = CmdSizeDisconnect;
				if (base.m_peerConnectionState != ConnectionStateValue.Connected)
					m_commandFlags = FLAG_UNSEQUENCED;
				break;

			case CT_SENDRELIABLE:
				m_size = HEADER_LENGTH + payload.length;
				break;

			case CT_SENDUNRELIABLE:
				m_size = CmdSizeUnreliableHeader + payload.length;
				m_commandFlags = FV_UNRELIABLE;
				break;

			case CT_SENDFRAGMENT:
				m_size = HEADER_FRAGMENT_LENGTH + payload.length;
				break;
		}
	}

	static NCommand createAck(EnetPeer peer, NCommand commandToAck, int sentTime)
	{
		byte[] payload = new byte[8];
		
		SupportClass.NumberToByteArray(payload, 0, commandToAck.m_reliableSequenceNumber);
		SupportClass.NumberToByteArray(payload, 4, sentTime);
		
		return new NCommand( peer, CT_ACK, payload, commandToAck.m_commandChannelID );
	}

	NCommand(EnetPeer peer, ByteBuffer buffer)
	{
		// everything happens in the same, given order! otherwise the accesed data will not be correct. 
		m_commandType = buffer.get();
		m_commandChannelID = buffer.get();
		m_commandFlags = buffer.get();
		m_reservedByte = buffer.get();

		m_size = buffer.getInt();
		
		m_reliableSequenceNumber = buffer.getInt();
		
		peer.m_bytesIn += this.m_size; // add size of every command

		switch (m_commandType)
		{
			case CT_ACK:
				m_ackReceivedReliableSequenceNumber = buffer.getInt();
				m_ackReceivedSentTime = buffer.getInt();
				break;

			case CT_VERIFYCONNECT:
				short outgoingPeerID = buffer.getShort();
				if (peer.m_peerID == -1) {
					peer.m_peerID = outgoingPeerID;
				}
				break;
				
			case CT_SENDRELIABLE:
				m_payload = allocatePayload(buffer, m_size - HEADER_LENGTH);
				break;

			case CT_SENDUNRELIABLE:
				m_unreliableSequenceNumber = buffer.getInt();
				m_payload = allocatePayload(buffer, m_size - CmdSizeUnreliableHeader);
				break;

			case CT_SENDFRAGMENT:
				m_startSequenceNumber = buffer.getInt();
				m_fragmentCount = buffer.getInt();
				m_fragmentNumber = buffer.getInt();
				m_totalLength = buffer.getInt();
				m_fragmentOffset = buffer.getInt();

				m_payload = allocatePayload(buffer, m_size - CmdSizeFragmentHeader);
				m_fragmentsRemaining = m_fragmentCount;
				break;
			}

			if (m_payload != null) {
				buffer.get(m_payload,0,m_payload.length);
			}
	}

	private static byte[] allocatePayload(ByteBuffer buffer, int length) {
		if (length < 0 || length > buffer.remaining()) {
			throw new BufferUnderflowException();
		}
		return new byte[length];
	}

	byte[] serialize() {
		if (m_completeCommand != null) return m_completeCommand; // re-use prepared data
		
		int payloadLength = (m_payload == null) ? 0 : m_payload.length;
		int headerLength = HEADER_LENGTH;
		if (m_commandType == CT_SENDUNRELIABLE) {
			headerLength = CmdSizeUnreliableHeader;
		}
		else if (m_commandType == CT_SENDFRAGMENT) {
			headerLength = CmdSizeFragmentHeader;
		}

		// create new byte[] with full size (header + payload)
		m_completeCommand = new byte[headerLength + payloadLength];
		

		// set headers
		m_completeCommand[0] = m_commandType;
		m_completeCommand[1] = m_commandChannelID;
		m_completeCommand[2] = m_commandFlags;
		m_completeCommand[3] = 0x04; // reserved byte, fixed value

		SupportClass.NumberToByteArray(m_completeCommand, 4, m_completeCommand.length);

		SupportClass.NumberToByteArray(m_completeCommand, 8, m_reliableSequenceNumber);
		if (m_commandType == CT_SENDUNRELIABLE) {
			SupportClass.NumberToByteArray(m_completeCommand, 12, m_unreliableSequenceNumber);
		}
		else if (m_commandType == CT_SENDFRAGMENT) {
			SupportClass.NumberToByteArray(m_completeCommand, 12, m_startSequenceNumber);
			SupportClass.NumberToByteArray(m_completeCommand, 16, m_fragmentCount);
			SupportClass.NumberToByteArray(m_completeCommand, 20, m_fragmentNumber);
			SupportClass.NumberToByteArray(m_completeCommand, 24, m_totalLength);
			SupportClass.NumberToByteArray(m_completeCommand, 28, m_fragmentOffset);
		}
		// copy payload
		if( payloadLength > 0 ) {
			System.arraycopy( m_payload, 0,  m_completeCommand, headerLength, payloadLength );
		}

		// save memory: payload was copied to array, cannot be re-used after serialization
		m_payload = null;

		return m_completeCommand;
	}
	
	// This is to sort the commands in the incoming lists. Reliable/unreliable commands are represented separately and only have those sequence numbers set. 
	public int compareTo(Object other) {		
		if ((m_commandFlags & FLAG_RELIABLE) != 0)
		{
			return m_reliableSequenceNumber - ((NCommand)other).m_reliableSequenceNumber;
		}
		return m_unreliableSequenceNumber - ((NCommand)other).m_unreliableSequenceNumber;
	}
	
	// Mainly for Debugging. Represents the command in a different string, compact format.
	public String toString() {
		return MessageFormat.format("NC({0}|{1} r/u: {2}/{3} st/r#/rt:{4}/{5}/{6})", m_commandChannelID, m_commandType,m_reliableSequenceNumber,m_unreliableSequenceNumber,m_commandSentTime,m_commandSentCount,m_timeoutTime);
	}

}
