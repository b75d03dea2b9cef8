package de.telbelix.client.photon;

import java.lang.reflect.Method;

/**
 * Class for custom types.
 * You specify a byte Code "identifier" for every type.
 */
public class CustomType {
	/**
	 * The codes of each type need to be known by the sender and the receiver to identify the method of (de)serialization.
	 */
	public final byte Code;
	/// <summary>
	/// Custom type.
	/// </summary>
	public final Class<?> Type;
	
	public final Method SerializeFunction;
	
	public final Method DeserializeFunction;
	/**
	 * Constructs a new CustomType from given data.
	 * @param code the assigned byte Code
	 * @param serializeFunction the function to serialize a typed object
	 * @param deserializeFunction the function to deserialize a byte[]
	 * @param type the object's type
	 */
	public CustomType(Class<?> type, byte code, Method serializeFunction, Method deserializeFunction)
	{
		this.Type = type;
		this.Code = code;
		this.SerializeFunction = serializeFunction;
		this.DeserializeFunction = deserializeFunction;
	}
}
