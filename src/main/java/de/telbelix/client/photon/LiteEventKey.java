package de.telbelix.client.photon;

/** Enumeration of parameter keys used in Lite events. */
public enum LiteEventKey
{
	/** (254) Parameter key for the actor number. */
	ActorNr(0xFE),
	/** (253) Parameter key for the target actor number. */
	TargetActorNr(0xFD),
	/** (252) Parameter key for the list of actors. */
	ActorList(0xFC),
	/** (251) Parameter key for properties. */
	Properties(0xFB),
	/** (249) Parameter key for actor properties. */
	ActorProperties(0xF9),
	/** (248) Parameter key for game properties. */
	GameProperties(0xF8),
	/** (245) Parameter key for event data. */
	Data(0xF5),
	/** Same value as <code>Data</code>. */
	CustomContent(Data.value());

	/**
	 * CustomContent reads Data's value, so it must stay declared after Data.
	 */
	private byte value;

	/** Constructor with a value. */
	LiteEventKey(int value)
	{
		// Narrowing keeps the low 8 bits, so 0xFE (254) is stored as -2; compare keys through
		// value(), not the unsigned number.
		this.value = (byte) value;
	}

	/** Gets the value of this key. */
	public byte value()
	{
		return value;
	}
}
