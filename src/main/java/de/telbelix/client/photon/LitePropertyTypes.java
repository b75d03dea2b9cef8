package de.telbelix.client.photon;

/** Enumeration of codes describing types of properties in <b>lite</b>. */
public enum LitePropertyTypes {

	/** Property type flag No properties at all. */
	None(0),
	/** Property type flag for the game property type. */
	Game(1),
	/** Property type flag for the actor property type. */
	Actor(2),
	/** Property type flag for both the game and actor property type. */
	GameAndActor(Game.value() | Actor.value());

	/**
	 * Values are bit flags, so GameAndActor is 1 | 2 = 3; it reads Game and Actor and must stay
	 * declared after them.
	 */
	private byte value;

	/** Constructor with a value. */
	LitePropertyTypes(int value)
	{
		this.value = (byte) value;
	}

	/** Gets the value of this property type. */
	public byte value()
	{
		return value;
	}
}
