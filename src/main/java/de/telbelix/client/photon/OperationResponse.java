/*
 * Carries one server answer to an operation: its code, return code, debug text and parameters. get
 * treats a null parameter map as empty, and ToStringFull formats all four for logs.
 */
package de.telbelix.client.photon;

/**
 * The server's answer to an operation.
 */
public class OperationResponse
{
	public byte OperationCode;
	public short ReturnCode;
	public String DebugMessage;
	public TypedHashMap<Byte, Object> Parameters;

	public Object get(byte key)
	{
		return Parameters == null ? null : Parameters.get(key);
	}

	public String ToStringFull()
	{
		return String.format("OperationResponse %d: ReturnCode: %d (%s). Parameters: %s", OperationCode, ReturnCode, DebugMessage,
				SupportClass.HashMapToString(Parameters));
	}
}
