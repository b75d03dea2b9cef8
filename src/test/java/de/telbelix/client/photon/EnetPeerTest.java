/*
 * Drives an EnetPeer directly. Two tests build commands, wrap them in one package as the receiving
 * thread would, feed it to receiveIncomingCommands and dispatch until nothing is left, then check
 * which events reached the TestClient. The others check a command's serialization round trip, the
 * round-trip time average, queued actions that wait on another thread, and one resend before a
 * timeout against a local socket that never answers.
 */
package de.telbelix.client.photon;

import de.telbelix.client.photon.enums.ConnectionProtocol;
import de.telbelix.client.photon.enums.ConnectionStateValue;
import de.telbelix.client.photon.enums.DebugLevel;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/** The UDP peer's rules: channel order, duplicates, fragments, commands, round trip, resends. */
public class EnetPeerTest
{
	TestClient client;
	EnetPeer peer;

	/**
	 * Resets the peer and sets it Connected without any handshake, so packages can be fed straight
	 * in; each test gets a fresh client.
	 */
	@Before
	public void connectedPeer()
	{
		client = new TestClient(ConnectionProtocol.Udp);
		peer = (EnetPeer) client.peer.peerBase;
		peer.initPeerBase();
		peer.m_peerConnectionState = ConnectionStateValue.Connected;
	}

	/**
	 * Builds an event message with one parameter, key 1, written with type 'x', a 4-byte length
	 * and the data. The fragment test reads that parameter back as Byte[].
	 */
	static byte[] event(int code, byte[] data)
	{
		ByteBuffer message = ByteBuffer.allocate(12 + data.length).put((byte) 0xF3).put((byte) 4).put((byte) code).putShort((short) 1);
		return message.put((byte) 1).put((byte) 'x').putInt(data.length).put(data).array();
	}

	NCommand command(int type, int reliableSequenceNumber, byte[] payload)
	{
		NCommand command = new NCommand(peer, (byte) type, payload, (byte) 0);
		command.m_reliableSequenceNumber = reliableSequenceNumber;
		return command;
	}

	NCommand fragment(int sequenceNumber, int start, int count, int total, int offset, byte[] payload)
	{
		NCommand command = command(8, sequenceNumber, payload);
		command.m_startSequenceNumber = start;
		command.m_fragmentCount = count;
		// The number within the set is derived, so fragment(3, 1, ...) gets number 2 and the set's
		// first command gets 0.
		command.m_fragmentNumber = sequenceNumber - start;
		command.m_totalLength = total;
		command.m_fragmentOffset = offset;
		return command;
	}

	/** Hands the commands to the peer in one package, as the UDP thread does, then dispatches all. */
	void receiveAndDispatch(NCommand... commands)
	{
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		// A 12-byte package header whose fourth byte is the command count and whose last four
		// bytes are the peer's own m_challenge.
		packet.write(ByteBuffer.allocate(12).putShort((short) 0).put((byte) 0).put((byte) commands.length).putInt(0).putInt(peer.m_challenge).array(), 0, 12);
		for (NCommand command : commands)
			packet.write(command.serialize(), 0, command.m_size);
		peer.receiveIncomingCommands(packet.toByteArray());
		// Repeats until a call returns false; the fragment test shows that a dropped fragment set
		// also ends this loop early.
		while (client.peer.dispatchIncomingCommands())
		{
		}
	}

	List<Integer> eventCodes()
	{
		List<Integer> codes = new ArrayList<Integer>();
		for (EventData event : client.events)
			codes.add((int) event.Code);
		return codes;
	}

	@Test
	public void channelDispatchesInOrderAndOnlyOnce()
	{
		receiveAndDispatch(command(6, 2, event(2, new byte[0])));
		assertTrue("waits for number 1", client.events.isEmpty());
		assertEquals(1, client.peer.getQueuedIncomingCommands());
		NCommand unreliable = command(7, 3, event(4, new byte[0]));
		unreliable.m_unreliableSequenceNumber = 1;
		// Reliable 1 arrives twice, together with an unreliable command tied to reliable 3.
		// Command 1 and the held 2 dispatch, the duplicate is dropped, and the unreliable one
		// waits.
		receiveAndDispatch(command(6, 1, event(1, new byte[0])), command(6, 1, event(1, new byte[0])), unreliable);
		assertEquals(Arrays.asList(1, 2), eventCodes());
		// The repeat of 2 is ignored, and 3 dispatches and releases the waiting event 4.
		receiveAndDispatch(command(6, 2, event(2, new byte[0])), command(6, 3, event(3, new byte[0])));
		assertEquals("the unreliable command follows reliable 3", Arrays.asList(1, 2, 3, 4), eventCodes());
	}

	@Test
	public void fragmentsAreJoinedInAnyOrderAndAMismatchedSetIsDropped()
	{
		byte[] data = new byte[250];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		byte[] message = event(5, data);
		// The message is 262 bytes: the 250 data bytes plus the message header, delivered as three
		// fragments of 100, 100 and 62 bytes in the order 3, 1, 2.
		int total = message.length;
		receiveAndDispatch(fragment(3, 1, 3, total, 200, Arrays.copyOfRange(message, 200, total)));
		receiveAndDispatch(fragment(1, 1, 3, total, 0, Arrays.copyOfRange(message, 0, 100)));
		assertTrue(client.events.isEmpty());
		receiveAndDispatch(fragment(2, 1, 3, total, 100, Arrays.copyOfRange(message, 100, 200)));
		assertEquals(1, client.events.size());
		assertArrayEquals(ByteArrayOf(data), (Byte[]) client.events.get(0).Parameters.get((byte) 1));

		// This set claims 10 bytes but its two fragments carry only 4 each, so it is dropped;
		// reliable 6 after it waits for the next dispatch.
		receiveAndDispatch(fragment(4, 4, 2, 10, 0, new byte[4]), fragment(5, 4, 2, 10, 4, new byte[4]), command(6, 6, event(6, new byte[0])));
		assertEquals(Arrays.asList(5), eventCodes());
		receiveAndDispatch(); // the drop ends one dispatch; the next one goes on after the set
		assertEquals("the short set is dropped, the next command dispatched", Arrays.asList(5, 6), eventCodes());
	}

	static Byte[] ByteArrayOf(byte[] bytes)
	{
		Byte[] boxed = new Byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			boxed[i] = bytes[i];
		return boxed;
	}

	@Test
	public void commandIsReadBackAsItWasWritten()
	{
		NCommand written = fragment(9, 8, 3, 3000, 1156, new byte[] { 1, 2, 3 });
		NCommand read = new NCommand(peer, ByteBuffer.wrap(written.serialize()));
		assertEquals(8, read.m_commandType);
		assertEquals(1, read.m_commandFlags);
		assertEquals(32 + 3, read.m_size);
		assertEquals(9, read.m_reliableSequenceNumber);
		assertEquals(8, read.m_startSequenceNumber);
		assertEquals(3, read.m_fragmentCount);
		assertEquals(1, read.m_fragmentNumber);
		assertEquals(3000, read.m_totalLength);
		assertEquals(1156, read.m_fragmentOffset);
		assertArrayEquals(new byte[] { 1, 2, 3 }, read.m_payload);

		// An ack for the read command carries its reliable sequence number 9 and the given sent
		// time, 4711.
		NCommand ack = new NCommand(peer, ByteBuffer.wrap(NCommand.createAck(peer, read, 4711).serialize()));
		assertEquals(9, ack.m_ackReceivedReliableSequenceNumber);
		assertEquals(4711, ack.m_ackReceivedSentTime);
	}

	/**
	 * The 5000 ms timeout fails the test if queueing from another thread blocks while a queued
	 * action runs. The second dispatch delivers the debug return queued meanwhile.
	 */
	@Test(timeout = 5000)
	public void queuedActionMayWaitForAThreadThatQueuesAnother()
	{
		// as stopConnection joins the UDP thread while that thread queues what it received
		peer.enqueueActionForDispatch(new Runnable()
		{
			public void run()
			{
				Thread receiver = new Thread(new Runnable()
				{
					public void run()
					{
						peer.enqueueDebugReturn(DebugLevel.ERROR, "received meanwhile");
					}
				});
				receiver.start();
				try
				{
					receiver.join();
				}
				catch (InterruptedException e)
				{
					throw new RuntimeException(e);
				}
			}
		});
		client.peer.dispatchIncomingCommands();
		client.peer.dispatchIncomingCommands();
		assertTrue(client.debug.contains("received meanwhile"));
	}

	@Test
	public void roundTripTimeFollowsSamplesAboveAndBelow()
	{
		// From the reset peer, samples of 380 and 220 move the average to 310 and 290, the same 10
		// ms either way, each with variance 17; a negative sample leaves the average unchanged.
		peer.updateRoundTripTimeAndVariance(380);
		assertEquals(310, peer.m_roundTripTime);
		assertEquals(17, peer.m_roundTripTimeVariance);
		peer.initPeerBase();
		peer.updateRoundTripTimeAndVariance(220);
		assertEquals(290, peer.m_roundTripTime);
		assertEquals(17, peer.m_roundTripTimeVariance);
		peer.updateRoundTripTimeAndVariance(-1);
		assertEquals(290, peer.m_roundTripTime);
	}

	@Test
	public void unansweredCommandIsResentThenTimesOut() throws Exception
	{
		DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		// The 100 ms receive timeout ends the read loop once every packet the peer sent has been
		// read.
		silent.setSoTimeout(100);
		TestClient client = new TestClient(ConnectionProtocol.Udp);
		// With an allowance of 1, the final assert expects the connect command to go out twice
		// with the same number before the timeout.
		client.peer.setSentCountAllowance(1);
		assertTrue(client.peer.connect("127.0.0.1:" + silent.getLocalPort(), "Tests"));
		assertTrue(client.serviceUntilStatus(StatusCode.TimeoutDisconnect));
		assertTrue(client.statuses.contains(StatusCode.Disconnect));
		assertFalse("its socket and thread are stopped", ((EnetPeer) client.peer.peerBase).m_connection.isRunning());

		List<Integer> sequenceNumbers = new ArrayList<Integer>();
		try
		{
			while (true)
			{
				DatagramPacket packet = new DatagramPacket(new byte[1200], 1200);
				silent.receive(packet);
				ByteBuffer in = ByteBuffer.wrap(packet.getData());
				// Byte 12 is the first command's type and the int at offset 20 is the number the
				// final assert compares.
				assertEquals("a connect command", 2, in.get(12));
				sequenceNumbers.add(in.getInt(20));
			}
		}
		catch (SocketTimeoutException end)
		{
			silent.close();
		}
		assertEquals("sent, then resent with its number", Arrays.asList(1, 1), sequenceNumbers);
	}
}
