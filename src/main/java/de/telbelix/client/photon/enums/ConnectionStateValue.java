package de.telbelix.client.photon.enums;

/**
 * Internal connection state of a peer. Each value has a PeerStateValue with the same number.
 */
public enum ConnectionStateValue
{
	Disconnected(0),
	Connecting(1),
	Connected(3),
	Disconnecting(4);

	private byte value;

	ConnectionStateValue(int value)
	{
		this.value = (byte) value;
	}

	public byte value()
	{
		return value;
	}
}
