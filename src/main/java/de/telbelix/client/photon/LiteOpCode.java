/*
 * Byte constants that identify Lite operations.
 */
package de.telbelix.client.photon;

/** Enumeration of operation codes. */
public class LiteOpCode
{
	public static final byte Blank					= (byte) (0);
	/**
	 * Casting 0xFF to byte gives -1, so Join through GetProperties are all negative Java bytes.
	 */
	public static final byte Join					= (byte) 0xFF;
	public static final byte Leave					= (byte) 0xFE;
	public static final byte RaiseEvent				= (byte) 0xFD;
	public static final byte SetProperties			= (byte) 0xFC;
	public static final byte GetProperties			= (byte) 0xFB;

}
