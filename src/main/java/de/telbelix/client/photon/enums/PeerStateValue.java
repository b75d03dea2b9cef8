package de.telbelix.client.photon.enums;

/**
 * State of a peer as seen by the application: the connection states and InitializingApplication.
 */
public enum PeerStateValue
{
	Disconnected(0),
	Connecting(1),
	InitializingApplication(10),
	Connected(3),
	Disconnecting(4);

	private byte value;

	PeerStateValue(int value)
	{
		this.value = (byte) value;
	}

	public byte value()
	{
		return value;
	}
}
