/*
 * Drives a PhotonPeer end to end against one GameServerStandIn process shared by the class, once
 * per protocol, UDP and TCP, through JUnit's Parameterized runner. startServer starts that process
 * before any test and stopServer kills it after all of them. Each test builds its own TestClient,
 * usually through connected, which stores it in the client field so stopClient can stop its peer
 * thread afterwards. Tests send operations with opCustom, then pump the peer with TestClient's
 * serviceUntil helpers and assert on the statuses, responses and events the listener recorded.
 * Tests that must stop or silence a server start their own StandIn so the shared one stays up.
 */
package de.telbelix.client.photon;

import de.telbelix.client.photon.enums.ConnectionProtocol;
import de.telbelix.client.photon.enums.LiteOpKey;
import de.telbelix.client.photon.enums.PeerStateValue;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

/** The jobs of the library, as a user drives them against the stand-in server, over UDP and TCP. */
@RunWith(Parameterized.class)
public class JobsTest
{
	/**
	 * Each inner array is one constructor argument. The name pattern puts the protocol into each
	 * test's display name, so every test runs and is reported twice, once for Udp and once for
	 * Tcp.
	 */
	@Parameterized.Parameters(name = "{0}")
	public static Collection<Object[]> protocols()
	{
		return Arrays.asList(new Object[][] { { ConnectionProtocol.Udp }, { ConnectionProtocol.Tcp } });
	}

	/**
	 * Static, so the tests of both protocol runs share one server process. startServer creates it,
	 * and a test must not stop it.
	 */
	static TestClient.StandIn server;
	final ConnectionProtocol protocol;
	/**
	 * JUnit makes a new instance for each test, so this starts null and stopClient only touches a
	 * client made in the current test.
	 */
	TestClient client;

	public JobsTest(ConnectionProtocol protocol)
	{
		this.protocol = protocol;
	}

	@BeforeClass
	public static void startServer() throws Exception
	{
		server = new TestClient.StandIn();
	}

	@AfterClass
	public static void stopServer() throws InterruptedException
	{
		// Killed rather than stopped, so the process ends without sending its clients a
		// disconnect.
		server.kill();
	}

	@After
	public void stopClient()
	{
		// Guards tests that fail before creating a client. disconnectAndStopThread shows that
		// stopThread also leaves the peer Disconnected.
		if (client != null)
			client.peer.stopThread();
	}

	/**
	 * Connects a new client over this run's protocol and services it until Connect is reported,
	 * failing the test if either step fails. Calling it twice in one test replaces the field, so
	 * stopClient stops only the last client.
	 */
	TestClient connected(TestClient.StandIn to) throws InterruptedException
	{
		client = new TestClient(protocol);
		assertTrue(client.peer.connect(to.address(protocol), "Tests"));
		assertTrue(client.serviceUntilStatus(StatusCode.Connect));
		return client;
	}

	@Test
	public void connectReportsConnectAndConnectedState() throws Exception
	{
		connected(server);
		assertEquals(PeerStateValue.Connected, client.peer.getPeerState());
		// Only the UDP run checks the peer id. The server hands out UDP ids from nextPeerId, which
		// starts at 1, while its TCP peers keep the default id 0.
		if (protocol == ConnectionProtocol.Udp)
			assertTrue(Short.parseShort(client.peer.getPeerID()) > 0);
		assertFalse("connect while connected", client.peer.connect(server.address(protocol), "Tests"));
	}

	@Test
	public void operationsAreAnsweredWithTheirParameters() throws Exception
	{
		connected(server);
		HashMap<Object, Object> map = new HashMap<Object, Object>();
		map.put("key", 7L);
		// Keys 1 to 8 cover a string, int, double, boolean, byte array, string array, map and
		// null. The server echoes the parameter bytes unchanged, so what comes back is what the
		// client's Protocol reads from what it wrote.
		TypedHashMap<Byte, Object> parameters = TestClient.parameters((byte) 1, "Jörg", (byte) 2, 42, (byte) 3, 2.5, (byte) 4, true,
				(byte) 5, new byte[] { 1, 2, 3 }, (byte) 6, new String[] { "a", "b" }, (byte) 7, map, (byte) 8, null);
		assertTrue(client.peer.opCustom((byte) 10, parameters, true));
		OperationRequest request = new OperationRequest();
		request.OperationCode = 11;
		request.Parameters = TestClient.parameters((byte) 1, (short) 5);
		assertTrue(client.peer.opCustom(request, false, (byte) 1, false));
		// Waits for both answers. The asserts below expect them in sending order: response 0 for
		// op 10 and response 1 for op 11.
		assertTrue(client.serviceUntilResponses(2));

		OperationResponse first = client.responses.get(0);
		assertEquals(10, first.OperationCode);
		assertEquals(0, first.ReturnCode);
		assertEquals("Jörg", first.get((byte) 1));
		assertEquals(42, first.get((byte) 2));
		assertEquals(2.5, first.get((byte) 3));
		assertEquals(true, first.get((byte) 4));
		// The byte array comes back boxed as Byte[], not byte[], so the cast and the comparison
		// use Byte[].
		assertArrayEquals(new Byte[] { 1, 2, 3 }, (Byte[]) first.get((byte) 5));
		assertArrayEquals(new String[] { "a", "b" }, (String[]) first.get((byte) 6));
		assertEquals(map, first.get((byte) 7));
		// A null value must keep its key. get returns null for a missing key too, so only
		// containsKey tells the two cases apart.
		assertTrue(first.Parameters.containsKey((byte) 8));
		assertEquals(11, client.responses.get(1).OperationCode);
		// The value stays a Short after the round trip, so the expected value is cast to short for
		// the boxed values to compare equal.
		assertEquals((short) 5, client.responses.get(1).get((byte) 1));
	}

	@Test
	public void raisedEventArrivesWithItsCodeAndData() throws Exception
	{
		connected(server);
		// The server reads the event code as a byte under key 244 in GameServerStandIn.handle, so
		// the code is passed as a byte. The whole parameter block comes back as the event's
		// parameters.
		assertTrue(client.peer.opCustom(LiteOpCode.RaiseEvent, TestClient.parameters(LiteOpKey.Code, (byte) 9, LiteOpKey.Data, "hi",
				LiteOpKey.ReceiverGroup, ReceiverGroup.All, LiteOpKey.Cache, EventCaching.DoNotCache), true));
		// Waits for exactly one event. The operation's own response also arrives but is not
		// checked here.
		assertTrue(client.serviceUntil(new TestClient.Condition()
		{
			public boolean met()
			{
				return client.events.size() == 1;
			}
		}));
		EventData event = client.events.get(0);
		assertEquals(9, event.Code);
		assertEquals("hi", event.Parameters.get(LiteOpKey.Data));
	}

	@Test
	public void encryptedOperationIsAnsweredAfterKeyExchange() throws Exception
	{
		connected(server);
		try
		{
			// Encrypting before establishEncryption must throw IllegalArgumentException instead of
			// sending. fail marks the case where nothing is thrown.
			client.peer.opCustom((byte) 1, null, true, (byte) 0, true);
			fail("encrypting before the key exchange");
		}
		catch (IllegalArgumentException expected)
		{
		}
		// The key exchange completes through service as the EncryptionEstablished status, after
		// which isEncryptionAvailable must be true.
		assertTrue(client.peer.establishEncryption());
		assertTrue(client.serviceUntilStatus(StatusCode.EncryptionEstablished));
		assertTrue(client.peer.isEncryptionAvailable());
		// The server decrypts the body with its shared key, echoes the parameters and encrypts the
		// answer. Reading "secret" back shows both sides derived the same key.
		assertTrue(client.peer.opCustom((byte) 12, TestClient.parameters((byte) 1, "secret"), true, (byte) 0, true));
		assertTrue(client.serviceUntilResponses(1));
		assertEquals("secret", client.responses.get(0).get((byte) 1));
	}

	@Test
	public void serverTimeAndRoundTripAreMeasured() throws Exception
	{
		connected(server);
		// The wait ends once the server time is no longer zero, which is taken as the sign that
		// the answer arrived.
		client.peer.fetchServerTimestamp();
		assertTrue(client.serviceUntil(new TestClient.Condition()
		{
			public boolean met()
			{
				return client.peer.getServerTimeInMilliSeconds() != 0;
			}
		}));
		// On loopback the round trip is expected well under 300 ms. The variance and last-receive
		// checks only require values that are not negative.
		assertTrue(client.peer.getRoundTripTime() < 300);
		assertTrue(client.peer.getRoundTripTimeVariance() >= 0);
		assertTrue(client.peer.getTimestampOfLastSocketReceive() >= 0);
	}

	@Test
	public void disconnectAndStopThread() throws Exception
	{
		connected(server);
		// A disconnect started by the client must end in the Disconnect status and the
		// Disconnected state.
		client.peer.disconnect();
		assertTrue(client.serviceUntilStatus(StatusCode.Disconnect));
		assertEquals(PeerStateValue.Disconnected, client.peer.getPeerState());

		// The new client has a fresh status list and nothing calls service before the asserts, so
		// the Disconnected state and the Disconnect status must come from stopThread itself.
		connected(server);
		client.peer.stopThread();
		assertEquals(PeerStateValue.Disconnected, client.peer.getPeerState());
		assertTrue(client.statuses.contains(StatusCode.Disconnect));
		// After stopThread, an operation must be refused with false and reported as SendError.
		assertFalse(client.peer.opCustom((byte) 1, null, true));
		assertTrue(client.statuses.contains(StatusCode.SendError));
	}

	@Test
	public void stoppedServerDisconnectsTheClient() throws Exception
	{
		// A private server, because stopping the shared one would disconnect it for every later
		// test.
		TestClient.StandIn own = new TestClient.StandIn();
		try
		{
			connected(own);
			// stop lets the process end normally, so its shutdown hook (sayGoodbye) sends a
			// disconnect over UDP or closes the TCP socket. The client must report
			// DisconnectByServer and then Disconnect.
			own.stop();
			assertTrue(client.serviceUntilStatus(StatusCode.DisconnectByServer));
			assertTrue(client.serviceUntilStatus(StatusCode.Disconnect));
		}
		finally
		{
			// Killed in finally so that a failed assert does not leave the process running.
			own.kill();
		}
	}

	@Test
	public void silentServerGivesTimeoutDisconnect() throws Exception
	{
		assumeTrue(protocol == ConnectionProtocol.Udp);
		TestClient.StandIn own = new TestClient.StandIn();
		connected(own);
		// A 1000 ms timeout with 100 ms pings lets the timeout arrive well within serviceUntil's
		// 10 seconds.
		client.peer.setDisconnectTimeout(1000);
		client.peer.setTimePingInterval(100);
		// Killed, not stopped, so no goodbye is sent. The client notices only the silence and must
		// not report DisconnectByServer.
		own.kill();
		assertTrue(client.serviceUntilStatus(StatusCode.TimeoutDisconnect));
		assertFalse(client.statuses.contains(StatusCode.DisconnectByServer));
	}

	@Test
	public void largeOperationGoesInFragmentsAndComesBackWhole() throws Exception
	{
		assumeTrue(protocol == ConnectionProtocol.Udp);
		client = new TestClient(protocol);
		// An MTU set to 300 must read back as 520.
		client.peer.setMaximumTransferUnit(300);
		assertEquals(520, client.peer.getMaximumTransferUnit());
		client.peer.setTrafficStatsEnabled(true);
		assertTrue(client.peer.connect(server.address(protocol), "Tests"));
		assertTrue(client.serviceUntilStatus(StatusCode.Connect));
		// The server splits replies into parts of MTU minus 44 bytes. If it uses 520, that gives
		// 476-byte parts, and a reply of more than 5000 bytes needs at least 11 fragments (476 ×
		// 10 = 4760), above the 10 asserted.
		byte[] payload = new byte[5000];
		for (int i = 0; i < payload.length; i++)
			payload[i] = (byte) i;
		assertTrue(client.peer.opCustom((byte) 3, TestClient.parameters((byte) 1, payload), true));
		assertTrue(client.serviceUntilResponses(1));
		// Echoed bytes come back boxed as Byte[], and each one is unboxed to compare it with the
		// byte sent.
		Byte[] echoed = (Byte[]) client.responses.get(0).get((byte) 1);
		assertEquals(payload.length, echoed.length);
		for (int i = 0; i < payload.length; i++)
			assertEquals(payload[i], (byte) echoed[i]);
		assertTrue(client.peer.TrafficStatsOutgoing().m_fragmentCommandCount >= 10);
		assertTrue(client.peer.TrafficStatsIncoming().m_fragmentCommandCount >= 10);
	}

	@Test
	public void channelCountAndSendingOnlyAcksHoldOperations() throws Exception
	{
		client = new TestClient(protocol);
		// With three channels, 0 to 2 are valid. Channel 3 must be refused with false and a
		// SendError status.
		client.peer.setChannelCount((byte) 3);
		assertTrue(client.peer.connect(server.address(protocol), "Tests"));
		assertTrue(client.serviceUntilStatus(StatusCode.Connect));
		assertTrue(client.peer.opCustom((byte) 1, null, true, (byte) 2));
		assertFalse(client.peer.opCustom((byte) 1, null, true, (byte) 3));
		assertTrue(client.statuses.contains(StatusCode.SendError));
		// The operation on channel 2 is still in the outgoing queue, because service has not run
		// since opCustom.
		assertTrue(client.peer.getQueuedOutgoingCommands() >= 1);
		// While only acks are being sent, one service call must leave the operation queued. After
		// switching that off, servicing must deliver the operation and get its answer.
		client.peer.setSendingOnlyAcks(true);
		client.peer.service();
		assertTrue("held while sending only acks", client.peer.getQueuedOutgoingCommands() >= 1);
		client.peer.setSendingOnlyAcks(false);
		assertTrue(client.serviceUntilResponses(1));
	}

	@Test
	public void trafficStatsCountPacketsAndBytes() throws Exception
	{
		client = new TestClient(protocol);
		client.peer.setTrafficStatsEnabled(true);
		assertTrue(client.peer.connect(server.address(protocol), "Tests"));
		assertTrue(client.serviceUntilStatus(StatusCode.Connect));
		assertTrue(client.peer.opCustom((byte) 1, TestClient.parameters((byte) 1, "stats"), true));
		// Set by opCustom itself, before any service call.
		assertTrue(client.peer.getByteCountLastOperation() > 0);
		assertTrue(client.serviceUntilResponses(1));

		TrafficStats in = client.peer.TrafficStatsIncoming();
		assertTrue(in.m_totalPacketCount > 0);
		assertTrue(in.m_reliableCommandBytes > 0);
		assertTrue(client.peer.TrafficStatsOutgoing().m_totalPacketCount > 0);
		// Exactly one result is dispatched: the one response to the single operation.
		assertEquals(1, client.peer.TrafficStatsGameLevel().m_resultCount);
		assertTrue(client.peer.getBytesIn() > 0 && client.peer.getBytesOut() > 0);
		assertTrue(client.peer.TrafficStatsGameLevel().m_dispatchIncomingCommandsCalls > 0);
		// The report must contain the elapsed-seconds line followed by "Operations:". (?s) lets .*
		// match across the newlines around it.
		assertTrue(client.peer.VitalStatsToString(false).matches("(?s).*Stats elapsed: \\d+sec\\.\nOperations: .*"));
		assertTrue(client.peer.VitalStatsToString(true).contains("TotalPacketCount"));
		assertTrue(client.peer.TrafficStatsElapsedMs() >= 0);

		// Reset zeroes the counters but must leave the stats enabled.
		client.peer.TrafficStatsReset();
		assertEquals(0, client.peer.TrafficStatsIncoming().m_totalPacketCount);
		assertTrue(client.peer.getTrafficStatsEnabled());
	}

	@Test
	public void registeredCustomTypeComesBackAsItsType() throws Exception
	{
		// The server echoes parameter bytes without parsing them, so a Point comes back only if
		// the client's Protocol both writes and reads the form registered under 'P'.
		TestClient.Point.register();
		connected(server);
		assertTrue(client.peer.opCustom((byte) 1, TestClient.parameters((byte) 1, new TestClient.Point(3, -4)), true));
		assertTrue(client.serviceUntilResponses(1));
		TestClient.Point point = (TestClient.Point) client.responses.get(0).get((byte) 1);
		assertEquals(3, point.x);
		assertEquals(-4, point.y);
	}
}
