package de.telbelix.client.photon;

/**
 * An operation sent to the server: its code and parameters.
 */
public class OperationRequest
{
	public byte OperationCode;
	public TypedHashMap<Byte, Object> Parameters;
}
