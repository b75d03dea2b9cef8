package de.telbelix.client.photon;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import static org.junit.Assert.*;

/** Protocol's public serialize and deserialize calls, for every type family it names. */
public class ProtocolTest
{
	static TypedHashMap<Byte, Object> roundTrip(TypedHashMap<Byte, Object> parameters)
	{
		OperationRequest request = Protocol.deserializeOperationRequest(ByteBuffer.wrap(Protocol.serializeOperationRequest(parameters, (byte) 7)));
		assertEquals(7, request.OperationCode);
		return request.Parameters;
	}

	@Test
	public void simpleValuesAndArraysComeBack()
	{
		TypedHashMap<Byte, Object> back = roundTrip(TestClient.parameters((byte) 1, null, (byte) 2, (byte) 5, (byte) 3, true, (byte) 4,
				(short) -2, (byte) 5, 7, (byte) 6, 8L, (byte) 7, 1.5f, (byte) 8, 2.5, (byte) 9, "Jörg\uD83D\uDE00\u0000",
				(byte) 10, new byte[] { 1, 2 }, (byte) 11, new Byte[] { 3 }, (byte) 12, new int[] { 1, 2 }, (byte) 13,
				new Object[] { 1, "a", null }, (byte) 14, new int[][] { { 1 }, { 2, 3 } }, (byte) 15, new int[0][], (byte) 16, "after it"));
		assertTrue(back.containsKey((byte) 1) && back.get((byte) 1) == null);
		assertEquals((byte) 5, back.get((byte) 2));
		assertEquals(true, back.get((byte) 3));
		assertEquals((short) -2, back.get((byte) 4));
		assertEquals(7, back.get((byte) 5));
		assertEquals(8L, back.get((byte) 6));
		assertEquals(1.5f, back.get((byte) 7));
		assertEquals(2.5, back.get((byte) 8));
		assertEquals("written and read as UTF-8 whatever the platform's charset", "Jörg\uD83D\uDE00\u0000", back.get((byte) 9));
		assertArrayEquals(new Byte[] { 1, 2 }, (Byte[]) back.get((byte) 10));
		assertArrayEquals(new Byte[] { 3 }, (Byte[]) back.get((byte) 11));
		assertArrayEquals(new Integer[] { 1, 2 }, (Integer[]) back.get((byte) 12));
		assertArrayEquals(new Object[] { 1, "a", null }, (Object[]) back.get((byte) 13));
		assertArrayEquals(new Integer[][] { { 1 }, { 2, 3 } }, (Object[]) back.get((byte) 14));
		assertEquals(0, ((Object[]) back.get((byte) 15)).length);
		assertEquals("after it", back.get((byte) 16));
	}

	@Test
	public void mapsVectorsAndCustomTypesComeBack() throws Exception
	{
		TestClient.Point.register();
		HashMap<Object, Object> map = new HashMap<Object, Object>();
		map.put("a", 1);
		map.put(2L, "two");
		TypedHashMap<String, Integer> typed = new TypedHashMap<String, Integer>(String.class, Integer.class);
		typed.put("x", 10);
		TypedHashMap<Byte, Object> untyped = TestClient.parameters((byte) 1, "one", (byte) 2, 2.0);
		Vector<Object> vector = new Vector<Object>(Arrays.<Object>asList("a", "b"));

		TypedHashMap<Byte, Object> back = roundTrip(TestClient.parameters((byte) 1, map, (byte) 2, typed, (byte) 3, untyped, (byte) 4,
				vector, (byte) 5, new Vector<Object>(), (byte) 6, new TestClient.Point(1, 2), (byte) 7, "after the empty vector"));
		assertEquals(map, back.get((byte) 1));
		TypedHashMap<?, ?> typedBack = (TypedHashMap<?, ?>) back.get((byte) 2);
		assertEquals(String.class, typedBack.keyType());
		assertEquals(Integer.class, typedBack.valueType());
		assertEquals(typed, typedBack);
		assertEquals(untyped, back.get((byte) 3));
		assertEquals(vector, back.get((byte) 4));
		assertEquals(new Vector<Object>(), back.get((byte) 5));
		assertEquals(2, ((TestClient.Point) back.get((byte) 6)).y);
		assertEquals("after the empty vector", back.get((byte) 7));
	}

	@Test
	public void nestedRequestResponseAndEventComeBack()
	{
		OperationRequest request = new OperationRequest();
		request.OperationCode = 1;
		request.Parameters = TestClient.parameters((byte) 1, "q");
		OperationResponse response = new OperationResponse();
		response.OperationCode = 2;
		response.ReturnCode = -300;
		response.DebugMessage = "went wrong";
		response.Parameters = TestClient.parameters((byte) 2, 22);
		OperationResponse plain = new OperationResponse();
		plain.OperationCode = 3;
		EventData event = new EventData();
		event.Code = 4;
		event.Parameters = TestClient.parameters((byte) 3, "e");

		TypedHashMap<Byte, Object> back = roundTrip(TestClient.parameters((byte) 1, request, (byte) 2, response, (byte) 3, plain,
				(byte) 4, event, (byte) 5, "last"));
		OperationRequest requestBack = (OperationRequest) back.get((byte) 1);
		assertEquals(1, requestBack.OperationCode);
		assertEquals("q", requestBack.Parameters.get((byte) 1));
		OperationResponse responseBack = (OperationResponse) back.get((byte) 2);
		assertEquals(2, responseBack.OperationCode);
		assertEquals(-300, responseBack.ReturnCode);
		assertEquals("went wrong", responseBack.DebugMessage);
		assertEquals(22, responseBack.get((byte) 2));
		OperationResponse plainBack = (OperationResponse) back.get((byte) 3);
		assertNull(plainBack.DebugMessage);
		assertTrue(plainBack.Parameters.isEmpty());
		EventData eventBack = (EventData) back.get((byte) 4);
		assertEquals(4, eventBack.Code);
		assertEquals("e", eventBack.Parameters.get((byte) 3));
		assertEquals("last", back.get((byte) 5));
	}

	@Test
	public void failedSerializationGivesNull()
	{
		char[] tooLong = new char[70000];
		Arrays.fill(tooLong, 'a');
		assertNull(Protocol.serializeOperationRequest(TestClient.parameters((byte) 1, new String(tooLong)), (byte) 1));
	}
}
