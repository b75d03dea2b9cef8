/*
 * Runs TcpConnection against a plain ServerSocket while Recorder captures the listener callbacks.
 * Its latches let a test wait for the connection's worker to report a disconnect or an error.
 */
package de.telbelix.client.photon;

import de.telbelix.client.photon.enums.DebugLevel;
import org.junit.Test;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

public class TcpConnectionTest
{
	static class Recorder implements ConnectionListener
	{
		/**
		 * Written by the connection's worker and read by the test thread, so a copy-on-write list
		 * is used.
		 */
		final List<byte[]> packets = new CopyOnWriteArrayList<byte[]>();
		final CountDownLatch disconnected = new CountDownLatch(1);
		final CountDownLatch error = new CountDownLatch(1);

		public void onDisconnected()
		{
			disconnected.countDown();
		}

		public void onConnectionError()
		{
			error.countDown();
		}

		public void debugMessage(DebugLevel level, String message)
		{
		}

		public void onDataPacket(byte[] data)
		{
			packets.add(data);
		}
	}

	@Test
	public void framesSplitByAPauseAreReadWholeAndEndOfStreamEndsTheWorker() throws Exception
	{
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Recorder listener = new Recorder();
		TcpConnection connection = new TcpConnection("127.0.0.1", server.getLocalPort(), listener);
		assertTrue(connection.start());
		Socket socket = server.accept();
		OutputStream out = socket.getOutputStream();

		// A five-byte message framed by TPeer.frame. The writes below split it after byte 4 and
		// after byte 12, with a pause at each split.
		byte[] frame = TPeer.frame(new byte[] { (byte) 0xF3, 4, 9, 0, 0 }, (byte) 0, true);
		out.write(frame, 0, 4);
		out.flush();
		Thread.sleep(250); // longer than the socket's 100 ms timeout, inside the header
		out.write(frame, 4, 8);
		out.flush();
		Thread.sleep(250); // and inside the message
		out.write(frame, 12, frame.length - 12);
		byte[] ping = { (byte) 0xF0, 0, 0, 0, 1, 0, 0, 0, 2 };
		out.write(ping);
		// Closing the socket ends the stream, which must end the worker with onDisconnected.
		socket.close();

		assertTrue(listener.disconnected.await(5, TimeUnit.SECONDS));
		assertEquals(2, listener.packets.size());
		// A data frame reaches the listener without its first three bytes, and a ping reaches it
		// whole.
		assertArrayEquals(Arrays.copyOfRange(frame, 3, frame.length), listener.packets.get(0));
		assertArrayEquals(ping, listener.packets.get(1));
		connection.stop();
		server.close();
	}

	@Test
	public void aMalformedLengthRaisesAConnectionErrorAndEndsTheWorker() throws Exception
	{
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Recorder listener = new Recorder();
		TcpConnection connection = new TcpConnection("127.0.0.1", server.getLocalPort(), listener);
		assertTrue(connection.start());
		Socket socket = server.accept();
		OutputStream out = socket.getOutputStream();
		out.write(new byte[] { (byte) 0xFB, 0, 1, 0, 0, 0, 0, 3, 0 }); // a length of 3 is shorter than the message header
		assertTrue(listener.error.await(5, TimeUnit.SECONDS));
		// A valid frame written after the error must never be delivered.
		out.write(TPeer.frame(new byte[] { (byte) 0xF3, 4 }, (byte) 0, true));
		Thread.sleep(300);
		assertTrue("nothing is read after the error", listener.packets.isEmpty());
		connection.stop();
		socket.close();
		server.close();
	}
}
