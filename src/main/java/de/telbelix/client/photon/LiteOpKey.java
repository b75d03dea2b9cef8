package de.telbelix.client.photon;

/** Enumeration of keys used in command parameters. */
public enum LiteOpKey
{
	/**
	 * Asid, RoomName and GameId share 0xFF, so a received byte cannot tell them apart.
	 */
	Asid(0xFF),
	RoomName(0xFF),
	GameId(0xFF),
	ActorNr(0xFE),
	TargetAcrorNr(0xFD),
	ActorList(0xFC),
	Properties(0xFB),
	Broadcast(0xFA),
	ActorProperties(0xF9),
	GameProperties(0xF8),
	Cache(0xF7),
	ReceiverGroup(0xF6),
	Data(0xF5),
	Code(0xF4);

	private byte value;

	/** Constructor with a value. */
	LiteOpKey(int value)
	{
		// Wraps like the codes: 0xFF becomes -1.
		this.value = (byte) value;
	}

	/** Gets the value of this key. */
	public byte value()
	{
		return value;
	}
}
