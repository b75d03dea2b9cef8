package de.telbelix.client.photon;

/** Enumeration of keys used in command parameters. */
public enum LiteOpKey
{
	/**
	 * Asid, RoomName and GameId share 0xFF, so a received byte cannot tell them apart.
	 */
	Asid((int)((short)0xFF)),
	RoomName((int)((short)0xFF)),
	GameId((int)((short)0xFF)),
	ActorNr((int)((short)0xFE)),
	TargetAcrorNr((int)((short)0xFD)),
	ActorList((int)((short)0xFC)),
	Properties((int)((short)0xFB)),
	Broadcast((int)((short)0xFA)),
	ActorProperties((int)((short)0xF9)),
	GameProperties((int)((short)0xF8)),
	Cache((int)((short)0xF7)),
	ReceiverGroup((int)((short)0xF6)),
	Data((int)((short)0xF5)),
	Code((int)((short)0xF4));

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
