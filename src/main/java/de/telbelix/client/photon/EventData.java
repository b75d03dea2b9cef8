package de.telbelix.client.photon;

/**
 * An event raised by the server: its code and parameters.
 */
public class EventData
{
	public byte Code;
	public TypedHashMap<Byte, Object> Parameters;
}
