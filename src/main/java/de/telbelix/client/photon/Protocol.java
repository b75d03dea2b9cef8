/*
 * Encodes values into a tagged, big-endian binary format and decodes them back from a ByteBuffer.
 * Each value is preceded by a one-character type tag ('s' string, 'i' int, 'h' map, 'y' array and
 * so on), except where an enclosing container has already fixed the type; in that case the tag is
 * left out and the reader must pass the same type in. serialize picks an encoder by runtime class
 * and recurses into containers, while deserialize reads a tag and dispatches to the matching
 * reader. Classes outside the built-in set go through the static CodeDict and TypeDict registries,
 * which tryRegisterType must fill before such values are written or read.
 */
package de.telbelix.client.photon;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class Protocol
{
	/**
	 * Maps a custom type code to its registration and is used when reading 'c' values; it is
	 * filled only by tryRegisterType, together with TypeDict.
	 */
	static TypedHashMap<Byte, CustomType> CodeDict = new TypedHashMap(Byte.class, CustomType.class);
	/**
	 * Maps an exact runtime class to its registration and is used when writing; lookups use
	 * getClass(), so a subclass of a registered class is not found here.
	 */
	static TypedHashMap<Class<?>, CustomType> TypeDict = new TypedHashMap(Class.class, CustomType.class);

	/**
	 * Registers a class under a one-byte code so serialize and deserialize can handle it, and
	 * returns false without changing anything if the code or the class is already taken. Both
	 * functions are invoked with a null receiver, so they must be static methods: the serializer
	 * takes the object and returns byte[], and the deserializer takes byte[] and returns the
	 * object.
	 */
	public static boolean tryRegisterType(Class<?> type, byte typeCode, Method serializeFunction, Method deserializeFunction)
	{
		// Checking both maps keeps codes and classes one-to-one, so each code decodes to the class
		// registered with it.
		if (CodeDict.containsKey(typeCode) || TypeDict.containsKey(type))
		{
			return false;
		}

		CustomType customType = new CustomType(type, typeCode, serializeFunction, deserializeFunction);
		CodeDict.put(typeCode, customType);
		TypeDict.put(type, customType);

		return true;
	}

	/**
	 * Writes a registered object as 'c', its code, an unsigned 16-bit length and the bytes from
	 * its serializer. Returns false when the class is unregistered or the serializer call fails,
	 * and serialize turns that false into a RuntimeException.
	 */
	private static boolean serializeCustom(DataOutputStream dout, Object serObject)
	{
		if (TypeDict.containsKey(serObject.getClass()))
		{
			CustomType customType = TypeDict.get(serObject.getClass());

			try
			{
				// The serializer runs before anything is written, so a failed call returns false
				// with the stream untouched.
				byte[] bytesOfCustomType = (byte[]) customType.SerializeFunction.invoke(null, serObject);
				dout.write('c');
				dout.write(customType.Code);
				// The length is cast to short but read back masked with 0xFFFF, so payloads up to
				// 65535 bytes round-trip: 40000 is cast to -25536, written as 0x9C40 and read back
				// as 40000.
				serializeShort(dout, (short) bytesOfCustomType.length, false);
				dout.write(bytesOfCustomType);
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
				return false;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return false;
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
				return false;
			}
			catch (InvocationTargetException e)
			{
				e.printStackTrace();
				return false;
			}


			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Reads the unsigned 16-bit length and the payload that follow the code, then hands the bytes
	 * to the registered deserializer. Returns null for a zero length without calling the
	 * deserializer, for an unregistered code after still consuming the payload, or when the call
	 * fails.
	 */
	private static Object deserializeCustom(ByteBuffer din, byte customTypeCode)
	{
		Object result = null;
		int length = din.getShort() & 0xFFFF;

		if (length > 0)
		{
			byte[] bytes = new byte[length];
			din.get(bytes, 0, length);

			if (CodeDict.containsKey(customTypeCode))
			{
				try
				{
					CustomType customType = CodeDict.get(customTypeCode);
					result = customType.DeserializeFunction.invoke(null, new Object[]{bytes});
				}
				catch (IllegalArgumentException e)
				{
					e.printStackTrace();
				}
				catch (IllegalAccessException e)
				{
					e.printStackTrace();
				}
				catch (InvocationTargetException e)
				{
					e.printStackTrace();
				}
			}
		}

		return result;
	}

	/**
	 * Builds a standalone parameter block: the opcode byte, a 16-bit count, then each key byte
	 * followed by its tagged value. A null map is written as a count of zero, and an IOException
	 * makes the method return null.
	 */
	public static byte[] serializeParameters(TypedHashMap<Byte, Object> parameters, byte opCode)
	{
		try
		{
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(byteStream);

			if (parameters == null)
				parameters = new TypedHashMap<Byte, Object>(Byte.class, Object.class);

			dataStream.write(opCode); // byte
			serializeShort(dataStream, (short) parameters.size(), false); // short
			for (Byte param : parameters.keySet())
			{
				dataStream.write(param); // byte (serialize)
				Object serObject = parameters.get(param);

				serialize(dataStream, serObject, true);
			}

			dataStream.close();
			byteStream.close();

			return byteStream.toByteArray();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Writes the operation code, the parameter count as a short and then each
	 * parameter as its key byte followed by the typed value.
	 * @param opParameters map of parameters
	 * @param opCode operation code
	 */
	public static byte[] serializeOperationRequest(TypedHashMap<Byte, Object> opParameters, byte opCode)
	{
		// Produces the same layout as serializeParameters and writes no 'q' tag, so a reader
		// starts with deserializeOperationRequest rather than deserialize.
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		try
		{
			dout.write(opCode);

			if (opParameters == null)
				opParameters = new TypedHashMap<Byte, Object>(Byte.class, Object.class);

			serializeShort(dout, (short) opParameters.size(), false);
			for (Map.Entry<Byte, Object> pair : opParameters.entrySet())
			{
				dout.write(pair.getKey());
				serialize(dout, pair.getValue(), true);
			}

			dout.close();
			bout.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}

		return bout.toByteArray();
	}

	/**
	 * Nested form used by serialize: the 'q' tag when setType is true, followed by the block from
	 * serializeParameters, which deserializeOperationRequest reads back.
	 */
	private static void serializeOperationRequest(DataOutputStream dout, OperationRequest serObject, boolean setType)
	{
		try
		{
			if (setType)
				dout.write('q');
			dout.write(serializeParameters(serObject.Parameters, serObject.OperationCode));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Writes a response as opcode byte, 16-bit return code, debug message, then the parameter
	 * count and entries inline instead of going through serializeParameters.
	 */
	private static void serializeOperationResponse(DataOutputStream dout, OperationResponse serObject, boolean setType)
			throws FileNotFoundException
	{
		try
		{
			if (setType)
			{
				dout.write('p');
			}

			dout.write(serObject.OperationCode);
			dout.writeShort(serObject.ReturnCode);

			// A null or empty message is written as the null tag '*', which the reader's
			// deserialize turns into null, so an empty string comes back as null.
			if (serObject.DebugMessage == null || serObject.DebugMessage.length() == 0)
			{
				dout.write('*');
			}
			else
			{
				serializeString(dout, serObject.DebugMessage, true);
			}

			// Replaces a null map on the response object itself, so serializing changes the
			// caller's object.
			if (serObject.Parameters == null)
				serObject.Parameters = new TypedHashMap<Byte, Object>(Byte.class, Object.class);

			serializeShort(dout, (short) serObject.Parameters.size(), false); // short
			for (Byte param : serObject.Parameters.keySet())
			{
				dout.write(param); // byte (serialize)

				Object valObj = serObject.Parameters.get(param);
				serialize(dout, valObj, true);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Writes 'e' when asked, then the event code and parameters in the same block layout a request
	 * uses.
	 */
	private static void serializeEventData(DataOutputStream dout, EventData serObject, boolean setType)
	{
		try
		{
			if (setType)
				dout.write('e');

			dout.write(serializeParameters(serObject.Parameters, serObject.Code));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Picks an encoder from the runtime class, testing in the order shown, and passes setType
	 * through; callers pass false only where the enclosing container has already recorded the
	 * type. Null writes '*' even when setType is false. Anything unmatched goes to the custom
	 * registry, and a RuntimeException is thrown if that fails.
	 */
	private static void serialize(DataOutputStream dataStream, Object object, boolean setType) throws IOException
	{
		if (object == null)
			dataStream.writeByte('*');
		else if (object instanceof String)
		{
			serializeString(dataStream, (String) object, setType);
		}
		else if (object instanceof HashMap)
		{
			serializeHashMap(dataStream, (HashMap) object, setType);
		}
		else if (object instanceof TypedHashMap)
		{
			serializeTypedHashMap(dataStream, (TypedHashMap) object, setType);
		}
		else if (object instanceof Boolean)
		{
			serializeBoolean(dataStream, (Boolean) object, setType);
		}
		else if (object instanceof Byte)
		{
			serializeByte(dataStream, (Byte) object, setType);
		}
		else if (object instanceof Short)
		{
			serializeShort(dataStream, (Short) object, setType);
		}
		else if (object instanceof Integer)
		{
			serializeInteger(dataStream, (Integer) object, setType);
		}
		else if (object instanceof Long)
		{
			serializeLong(dataStream, (Long) object, setType);
		}
		else if (object.getClass().isArray())
		{
			// byte[] and Byte[] both become 'x'; only arrays whose component type is exactly
			// Object use 'z' with a tag per element, so a String[] goes to serializeArray as 'y'
			// with one shared tag.
			if (object instanceof byte[])
				serializeByteArray(dataStream, (byte[]) object, setType);
			else if (object.getClass().getComponentType().equals(Byte.class))
				serializeByteArray(dataStream, (Byte[]) object, setType);
			else if (object.getClass().getComponentType().equals(Object.class))
				serializeObjectArray(dataStream, (Object[]) object, setType);
			else
				serializeArray(dataStream, object, setType);
		}
		else if (object instanceof Float)
		{
			serializeFloat(dataStream, (Float) object, setType);
		}
		else if (object instanceof Double)
		{
			serializeDouble(dataStream, (Double) object, setType);
		}
		else if (object instanceof EventData)
		{
			serializeEventData(dataStream, (EventData) object, setType);
		}
		else if (object instanceof OperationRequest)
		{
			serializeOperationRequest(dataStream, (OperationRequest) object, setType);
		}
		else if (object instanceof OperationResponse)
		{
			serializeOperationResponse(dataStream, (OperationResponse) object, setType);
		}
		else if (object instanceof Vector)
		{
			serializeVector(dataStream, (Vector<Object>) object, setType);
		}
		else
		{
			if (!serializeCustom(dataStream, object))
				throw new RuntimeException("Cannot serialize: " + object.getClass().toString());
		}

	}

	/**
	 * Writes an unsigned 16-bit byte count and the UTF-8 bytes, so the limit applies to encoded
	 * bytes rather than characters: 'é' takes two bytes. A string longer than 65535 bytes raises
	 * UTFDataFormatException after only the tag has been written.
	 */
	private static void serializeString(DataOutputStream dataStream, String value, boolean setType) throws IOException
	{
		if (setType)
			dataStream.writeByte('s');
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		if (bytes.length > 65535)
			throw new UTFDataFormatException("encoded string too long: " + bytes.length + " bytes");
		dataStream.writeShort(bytes.length);
		dataStream.write(bytes);
	}

	private static void serializeInteger(DataOutputStream dataStream, Integer value, boolean setType)
			throws IOException
	{
		if (setType)
			dataStream.writeByte('i');
		dataStream.writeInt(value);
	}

	/**
	 * Writes a 32-bit element count followed by the raw bytes with no per-byte tags;
	 * deserializeByteArray reads this back as Byte[], not byte[].
	 */
	private static void serializeByteArray(DataOutputStream dataStream, byte[] value, boolean setType)
			throws IOException
	{
		if (setType)
			dataStream.writeByte('x');
		dataStream.writeInt(value.length);
		for (int i = 0; i < value.length; i++)
		{
			serializeByte(dataStream, value[i], false);
		}
	}

	/**
	 * Same layout as the byte[] form; a null element throws after the length and the earlier bytes
	 * have already been written.
	 */
	private static void serializeByteArray(DataOutputStream dataStream, Byte[] value, boolean setType)
			throws IOException
	{
		if (setType)
			dataStream.writeByte('x');
		dataStream.writeInt(value.length);
		for (Byte b : value)
		{
			if (b == null)
			{
				throw new UnsupportedOperationException("Null values allowed only for Object variables!");
			}
			dataStream.writeByte(b);
		}
	}

	/**
	 * Writes a 16-bit entry count, then each key and each value with its own tag, so keys and
	 * values may mix types; a null value becomes '*', while a null key throws.
	 */
	public static void serializeHashMap(DataOutputStream dataStream, HashMap<Object, Object> value, boolean setType)
			throws IOException
	{
		if (setType)
			dataStream.writeByte('h');
		dataStream.writeShort(value.size()); // short
		for (Object key : value.keySet())
		{
			if (key == null)
				throw new UnsupportedOperationException("Null keys are now allowed for HashMap!");
			serialize(dataStream, key, true);
			serialize(dataStream, value.get(key), true);
		}
	}

	/**
	 * Writes 'D', one type code for keys and one for values (0 meaning Object), the 16-bit count,
	 * then the entries; a side with a fixed type is written without tags. For example, Byte keys
	 * with Object values give 'D', 'b', 0, then per entry a bare key byte followed by a tagged
	 * value.
	 */
	private static void serializeTypedHashMap(DataOutputStream dataStream, TypedHashMap value, boolean setType)
			throws IOException
	{
		if (setType)
			dataStream.writeByte('D');

		if (value.keyType().equals(Object.class))
			dataStream.writeByte(0);
		else
			dataStream.writeByte(getCodeOfType(value.keyType()));

		if (value.valueType().equals(Object.class))
			dataStream.writeByte(0);
		else
			dataStream.writeByte(getCodeOfType(value.valueType()));

		dataStream.writeShort(value.size()); // short
		for (Object key : value.keySet())
		{
			if (key == null)
				throw new UnsupportedOperationException("Null keys are now allowed for TypedHashMap!");
			serialize(dataStream, key, value.keyType().equals(Object.class));
			serialize(dataStream, value.get(key), value.valueType().equals(Object.class));
		}
	}

	/**
	 * Writes 'v', the 16-bit count and a tag only before the first element, because
	 * deserializeVector reads one tag and applies it to every element, so all elements must share
	 * the first one's type. Two Integers become 'v', 0x0002, 'i', then two 4-byte ints with no
	 * further tags.
	 */
	@SuppressWarnings("unchecked")
	private static void serializeVector(DataOutputStream dataStream, Vector<Object> value, boolean setType)
			throws IOException
	{
		if (setType)
			dataStream.writeByte('v');
		dataStream.writeShort(value.size()); // short
		if (value.isEmpty())
			dataStream.writeByte(0); // the reader reads a type byte for an empty Vector too
		boolean first = true;
		for (Enumeration<Object> e = value.elements(); e.hasMoreElements(); )
		{
			serialize(dataStream, e.nextElement(), first);
			first = false;
		}
	}

	/**
	 * writeBoolean writes 1 or 0, and the reader treats any non-zero byte as true.
	 */
	private static void serializeBoolean(DataOutputStream dataStream, Boolean value, boolean setType)
			throws IOException
	{
		if (setType)
			dataStream.writeByte('o');
		dataStream.writeBoolean(value);
	}

	private static void serializeByte(DataOutputStream dataStream, Byte value, boolean setType) throws IOException
	{
		if (setType)
			dataStream.writeByte('b');
		dataStream.writeByte(value);
	}

	private static void serializeShort(DataOutputStream dataStream, Short value, boolean setType) throws IOException
	{
		if (setType)
			dataStream.writeByte('k');
		dataStream.writeShort(value);
	}

	private static void serializeLong(DataOutputStream dataStream, Long value, boolean setType) throws IOException
	{
		if (setType)
			dataStream.writeByte('l');
		dataStream.writeLong(value);
	}

	private static void serializeFloat(DataOutputStream dataStream, Float value, boolean setType) throws IOException
	{
		if (setType)
			dataStream.writeByte('f');
		dataStream.writeFloat(value);
	}

	private static void serializeDouble(DataOutputStream dataStream, Double value, boolean setType) throws IOException
	{
		if (setType)
			dataStream.writeByte('d');
		dataStream.writeDouble(value);
	}

	/**
	 * Maps a class to its one-character tag, treating a primitive and its wrapper alike; an array
	 * with byte or Byte elements gives 'x' and any other array gives 'y'. Returns 0 for classes
	 * without a tag, which serializeArray takes as the signal to use the custom registry.
	 */
	private static char getCodeOfType(Class<?> cls)
	{
		if (cls.equals(Byte.class) || cls.equals(byte.class))
		{
			return 'b';
		}
		else if (cls.equals(Short.class) || cls.equals(short.class))
		{
			return 'k';
		}
		else if (cls.equals(Integer.class) || cls.equals(int.class))
		{
			return 'i';
		}
		else if (cls.equals(Long.class) || cls.equals(long.class))
		{
			return 'l';
		}
		else if (cls.equals(String.class))
		{
			return 's';
		}
		else if (cls.equals(Boolean.class) || cls.equals(boolean.class))
		{
			return 'o';
		}
		else if (cls.equals(Float.class) || cls.equals(float.class))
		{
			return 'f';
		}
		else if (cls.equals(Double.class) || cls.equals(double.class))
		{
			return 'd';
		}
		else if (cls.equals(HashMap.class))
		{
			return 'h';
		}
		else if (cls.isArray())
		{
			Class<?> elemType = cls.getComponentType();
			if (elemType.equals(Byte.class) || elemType.equals(byte.class))
			{
				return 'x';
			}
			else
			{
				return 'y';
			}
		}
		else if (cls.equals(TypedHashMap.class))
		{
			return 'D';
		}
		else if (cls.equals(EventData.class))
		{
			return 'e';
		}
		else if (cls.equals(OperationRequest.class))
		{
			return 'q';
		}
		else if (cls.equals(OperationResponse.class))
		{
			return 'p';
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Writes 'y', a 16-bit element count, one element tag, then each element without its own tag.
	 * Primitive and wrapper arrays share a tag, so an int[] is written with 'i' and comes back
	 * through constructArray as Integer[]. Nested arrays recurse with setType false, so each inner
	 * array still writes its own count and element tag, which the 'y' branch of deserializeArray
	 * reads.
	 */
	private static void serializeArray(DataOutputStream dataStream, Object value, boolean setType) throws IOException
	{
		if (setType)
			dataStream.writeByte('y');
		int length = Array.getLength(value); // int
		dataStream.writeShort(length); // short number of elements
		Class<?> type = value.getClass().getComponentType();
		byte typeCode = (byte) getCodeOfType(type);
		if (typeCode != 0) // normal type
		{
			dataStream.writeByte(typeCode);
			for (int i = 0; i < length; i++)
			{
				if (Array.get(value, i) == null)
					throw new UnsupportedOperationException("Null values allowed only for Object variables!");
				serialize(dataStream, Array.get(value, i), false);
			}
		}
		else
		// custom type
		{
			// Element classes without a built-in tag must be registered; the array then carries
			// 'c' and the code once, and each element is written as a 16-bit length plus its
			// serializer's bytes.
			CustomType customType = TypeDict.get(type);
			if (customType == null)
				throw new UnsupportedOperationException("cannot serialize array of type " + type);

			dataStream.write('c');
			dataStream.write(customType.Code);
			for (int i = 0; i < length; i++)
			{
				try
				{
					byte[] custom = (byte[]) customType.SerializeFunction.invoke(null, Array.get(value, i));
					serializeShort(dataStream, (short) custom.length, false);
					dataStream.write(custom);
				}
				catch (ArrayIndexOutOfBoundsException e)
				{
					e.printStackTrace();
				}
				catch (IllegalArgumentException e)
				{
					e.printStackTrace();
				}
				catch (IllegalAccessException e)
				{
					e.printStackTrace();
				}
				catch (InvocationTargetException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Writes 'z', a 16-bit count, then each element with its own tag, so elements may differ in
	 * type and may be null.
	 */
	private static void serializeObjectArray(DataOutputStream dataStream, Object[] objects, boolean setType)
			throws IOException
	{
		if (setType)
			dataStream.writeByte('z');
		serializeShort(dataStream, (short) objects.length, false);
		for (int i = 0; i < objects.length; i++)
		{
			serialize(dataStream, objects[i], true);
		}
	}

	/**
	 * Reads one value whose tag has already been consumed or is known from context. Both '*' and 0
	 * yield null, while 'b', 'k', 'i', 'l', 'f', 'd' and 'o' return boxed values. An unknown tag
	 * throws and is reported as a signed byte.
	 */
	public static Object deserialize(ByteBuffer data, char type)
	{
		switch (type)
		{
		case '*':
			return null;
		case 0:
			return null;
		case 'h':
			return deserializeHashMap(data);
		case 'D':
			return deserializeTypedHashMap(data);
		case 's':
			return deserializeString(data);
		case 'x':
			return deserializeByteArray(data);
		case 'v':
			return deserializeVector(data);
		case 'y':
			return deserializeArray(data);
		case 'z':
			return deserializeObjectArray(data);
		case 'b':
			return data.get();
		case 'k':
			return data.getShort();
		case 'i':
			return data.getInt();
		case 'l':
			return data.getLong();
		case 'o':
			return data.get() != 0;
		case 'f':
			return data.getFloat();
		case 'd':
			return data.getDouble();
		case 'q':
			return deserializeOperationRequest(data);
		case 'p':
			return deserializeOperationResponse(data);
		case 'e':
			return deserializeEventData(data);
		// A custom value carries its registration code right after the 'c' tag.
		case 'c':
		{
			byte typeCode = data.get();
			return deserializeCustom(data, typeCode);
		}
		default:
			throw new RuntimeException("Unsupported value type: " + (byte) type);
		}
	}

	public static Object deserialize(ByteBuffer data)
	{
		char type = (char) data.get();
		return deserialize(data, type);
	}

	/**
	 * Reads a request whose 'q' tag is already consumed: the opcode byte, then the parameter
	 * block. It accepts what the public serializeOperationRequest produces.
	 */
	public static OperationRequest deserializeOperationRequest(ByteBuffer din)
	{
		OperationRequest request = new OperationRequest();

		request.OperationCode = din.get();
		request.Parameters = deserializeParameters(din);

		return request;
	}

	/**
	 * The debug message is read with its own tag, matching the '*' or 's' written by
	 * serializeOperationResponse.
	 */
	public static OperationResponse deserializeOperationResponse(ByteBuffer din)
	{
		OperationResponse response = new OperationResponse();

		response.OperationCode = din.get();
		response.ReturnCode = din.getShort();
		response.DebugMessage = (String) deserialize(din);
		response.Parameters = deserializeParameters(din);

		return response;
	}

	public static EventData deserializeEventData(ByteBuffer din)
	{
		EventData result = new EventData();
		result.Code = din.get();
		result.Parameters = deserializeParameters(din);
		return result;
	}

	/**
	 * The length is masked to unsigned 16 bits and checked against the remaining bytes before the
	 * array is allocated, so a length of 5 with 3 bytes left throws BufferUnderflowException
	 * instead of reading past the end.
	 */
	private static String deserializeString(ByteBuffer data)
	{
		int length = data.getShort() & 0xFFFF;
		byte[] chars = new byte[checkLength(data, length)];
		data.get(chars);
		return new String(chars, StandardCharsets.UTF_8);
	}

	/**
	 * Returns length unchanged when it lies between 0 and the remaining byte count, and otherwise
	 * throws BufferUnderflowException.
	 */
	private static int checkLength(ByteBuffer data, int length)
	{
		if (length < 0 || length > data.remaining())
			throw new BufferUnderflowException();
		return length;
	}

	/**
	 * The count is a signed 32-bit int, so the negative check in checkLength matters here; each
	 * byte is then boxed one by one.
	 */
	private static Byte[] deserializeByteArray(ByteBuffer data)
	{
		int length = checkLength(data, data.getInt());
		Byte[] value = new Byte[length];
		for (int i = 0; i < length; i++)
		{
			value[i] = data.get();
		}
		return value;
	}

	/**
	 * The tag byte is read even when size is zero, matching the 0 that serializeVector writes for
	 * an empty Vector.
	 */
	private static Vector<?> deserializeVector(ByteBuffer data)
	{
		short size = data.getShort();
		char type = (char) data.get();
		Vector<Object> value = new Vector<Object>(size);
		for (int i = 0; i < size; i++)
		{
			value.add(deserialize(data, type));
		}
		return value;
	}

	/**
	 * Every key and every value carries its own tag; a repeated key keeps the later value.
	 */
	public static HashMap<?, ?> deserializeHashMap(ByteBuffer data)
	{
		short size = data.getShort();
		HashMap<Object, Object> value = new HashMap<Object, Object>();
		for (int i = 0; i < size; i++)
		{
			Object itemKey = deserialize(data);
			Object itemValue = deserialize(data);
			value.put(itemKey, itemValue);
		}
		return value;
	}

	/**
	 * Key and value classes are rebuilt from their codes through getTypeOfCode, which throws on a
	 * code it does not know.
	 */
	private static TypedHashMap<Object, Object> deserializeTypedHashMap(ByteBuffer data)
	{
		byte keyType = data.get();
		byte valType = data.get();
		int size = data.getShort();
		// an untyped side carries a type byte in front of every entry
		boolean readKeyType = (keyType == 0) || (keyType == '*');
		boolean readValType = (valType == 0) || (valType == '*');
		TypedHashMap<Object, Object> value =
				new TypedHashMap<Object, Object>(getTypeOfCode(keyType), getTypeOfCode(valType));
		for (int i = 0; i < size; i++)
		{
			Object serKey = deserialize(data, (char) (readKeyType ? data.get() : keyType));
			Object serValue = deserialize(data, (char) (readValType ? data.get() : valType));
			value.put(serKey, serValue);
		}
		return value;
	}

	/**
	 * Creates an array of the class getTypeOfCode returns, which is the wrapper class for
	 * primitive tags; for example, 'i' with length 3 gives a new Integer[3].
	 */
	public static Object constructArray(char type, short length)
	{
		return Array.newInstance(getTypeOfCode((byte) type), length);
	}

	/**
	 * Turns a tag back into a class for building arrays and TypedHashMaps; primitive tags map to
	 * wrapper classes, and an unknown code is printed and then thrown.
	 */
	private static Class<?> getTypeOfCode(byte typeCode)
	{
		switch (typeCode)
		{
		case 0:
			return Object.class;
		case '*':
			return Object.class;
		case 'b':
			return Byte.class;
		case 'd':
			return Double.class;
		case 'f':
			return Float.class;
		case 'i':
			return Integer.class;
		case 'l':
			return Long.class;
		case 'k':
			return Short.class;
		case 'o':
			return Boolean.class;
		case 'q':
			return OperationRequest.class;
		case 'p':
			return OperationResponse.class;
		case 's':
			return String.class;
		case 'e':
			return EventData.class;
		case 'h':
			return HashMap.class;
		case 'D':
			return TypedHashMap.class;
		case 'x':
			return Byte[].class;
		case 'y':
			return Array.class;
		case 'z':
			return Object[].class;
		case 'n':
			return Integer[].class;
		case 'a':
			return String[].class;
		case 'c':
			return CustomType.class;
		default:
			System.out.println("missing type: " + typeCode);
			throw new RuntimeException("deserialize(): " + typeCode);
		}
	}

	/**
	 * Reads the 16-bit count and the shared element tag written by serializeArray, then fills the
	 * array according to that tag: nested arrays, Byte[] elements, registered custom types, or
	 * plain values read without per-element tags.
	 */
	private static Object deserializeArray(ByteBuffer data)
	{
		short length = data.getShort();
		char type = (char) data.get();
		Object resultArray = null;
		// An empty array of arrays holds no inner array to take the element type from.
		if (type == 'y' && length > 0)
		{
			// The first inner array decides the outer array's element class; Array.set throws
			// IllegalArgumentException if a later inner array has a different class.
			Object innerArray = deserializeArray(data);
			Class<?> elementType = innerArray.getClass();
			resultArray = Array.newInstance(elementType, length);
			Array.set(resultArray, 0, innerArray);
			for (int i = 1; i < length; i++)
			{
				innerArray = deserializeArray(data);
				Array.set(resultArray, i, innerArray);
			}
		}
		else if (type == 'x')
		{
			// Each inner byte array carries its own 32-bit length, read by deserializeByteArray.
			resultArray = Array.newInstance(Byte[].class, length);
			for (int i = 0; i < length; i++)
			{
				Object innerArray = deserializeByteArray(data);
				Array.set(resultArray, i, innerArray);
			}
		}
		else if (type == 'c')
		{
			// An unregistered code leaves the result null; otherwise each element is an unsigned
			// 16-bit length and payload passed to the deserializer.
			byte customTypeCode = data.get();

			if (CodeDict.containsKey(customTypeCode))
			{
				try
				{
					CustomType customType = CodeDict.get(customTypeCode);
					resultArray = Array.newInstance(customType.Type, length);

					for (int i = 0; i < length; i++)
					{
						int objLen = data.getShort() & 0xFFFF;
						byte[] bytes = new byte[checkLength(data, objLen)];
						data.get(bytes, 0, objLen);

						Array.set(resultArray, i, customType.DeserializeFunction.invoke(null, new Object[]{bytes}));
					}
				}
				catch (IllegalArgumentException e)
				{
					e.printStackTrace();
				}
				catch (IllegalAccessException e)
				{
					e.printStackTrace();
				}
				catch (InvocationTargetException e)
				{
					e.printStackTrace();
				}
			}
		}
		else
		{
			resultArray = constructArray(type, length);
			for (int i = 0; i < length; i++)
			{
				Array.set(resultArray, i, deserialize(data, type));
			}
		}
		return resultArray;
	}

	/**
	 * Each element has its own tag, matching serializeObjectArray, so '*' entries come back as
	 * null.
	 */
	private static Object[] deserializeObjectArray(ByteBuffer data)
	{
		short arrayLength = data.getShort();
		Object[] resultArray = new Object[arrayLength];

		for (int i = 0; i < arrayLength; i++)
		{
			byte typeCode = data.get(); // read out the byte for type
			resultArray[i] = deserialize(data, (char) typeCode);
		}

		return resultArray;
	}

	/**
	 * Reads the block serializeParameters writes after the opcode: a 16-bit count, then a key byte
	 * and a tagged value per parameter; a repeated key keeps the last value.
	 */
	public static TypedHashMap<Byte, Object> deserializeParameters(ByteBuffer data)
	{
		TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		short paramCount = data.getShort();

		for (int i = 0; i < paramCount; i++)
		{
			byte paramCode = data.get();
			Object valueObj = deserialize(data);
			values.put(paramCode, valueObj);
		}
		return values;
	}
}
