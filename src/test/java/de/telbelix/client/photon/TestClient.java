/*
 * Acts as the listener of a PhotonPeer it owns, adding every status, response, event and debug
 * message it gets to a list that tests read. Tests pump the peer through serviceUntil and its two
 * shorthands, which check a Condition between service() calls. parameters builds the Byte-keyed
 * maps that operations take. StandIn runs GameServerStandIn as a separate java process on loopback
 * ports, and Point is a custom type registered with PhotonPeer.registerType.
 */
package de.telbelix.client.photon;

import de.telbelix.client.photon.enums.ConnectionProtocol;
import de.telbelix.client.photon.enums.DebugLevel;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** A user of the library: a PhotonPeer subclass and a listener that records what it gets. */
class TestClient implements IPhotonPeerListener
{
	/**
	 * Copy-on-write lists, so the lists can be read while a callback appends to them from another
	 * thread.
	 */
	final List<StatusCode> statuses = new CopyOnWriteArrayList<StatusCode>();
	final List<OperationResponse> responses = new CopyOnWriteArrayList<OperationResponse>();
	final List<EventData> events = new CopyOnWriteArrayList<EventData>();
	final List<String> debug = new CopyOnWriteArrayList<String>();
	final PhotonPeer peer;

	TestClient(ConnectionProtocol protocol)
	{
		peer = new PhotonPeer(this, protocol)
		{
		};
	}

	public void debugReturn(DebugLevel level, String message)
	{
		debug.add(message);
	}

	public void onStatusChanged(StatusCode statusCode)
	{
		statuses.add(statusCode);
	}

	public void onOperationResponse(OperationResponse operationResponse)
	{
		responses.add(operationResponse);
	}

	public void onEvent(EventData eventData)
	{
		events.add(eventData);
	}

	interface Condition
	{
		boolean met();
	}

	/** Calls service() until the condition holds or 10 seconds have passed. */
	boolean serviceUntil(Condition condition) throws InterruptedException
	{
		// A condition that already holds returns true without any service call. Each round runs
		// service and then sleeps 5 ms, so one call makes at most about 2000 rounds before giving
		// up.
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.met())
		{
			if (System.currentTimeMillis() > deadline)
				return false;
			peer.service();
			Thread.sleep(5);
		}
		return true;
	}

	boolean serviceUntilStatus(final StatusCode status) throws InterruptedException
	{
		return serviceUntil(new Condition()
		{
			public boolean met()
			{
				return statuses.contains(status);
			}
		});
	}

	boolean serviceUntilResponses(final int count) throws InterruptedException
	{
		return serviceUntil(new Condition()
		{
			public boolean met()
			{
				// Uses >= rather than ==, so extra responses still count as reaching the wanted
				// number.
				return responses.size() >= count;
			}
		});
	}

	static TypedHashMap<Byte, Object> parameters(Object... keysAndValues)
	{
		TypedHashMap<Byte, Object> parameters = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		// Keys and values alternate. Each key must be a Byte: a byte literal boxes to Byte, but an
		// int fails the cast. An odd number of arguments throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keysAndValues.length; i += 2)
			parameters.put((Byte) keysAndValues[i], keysAndValues[i + 1]);
		return parameters;
	}

	/** The stand-in server, started as a process on free loopback ports. */
	static class StandIn
	{
		final Process process;
		final int udpPort;
		final int tcpPort;

		StandIn() throws Exception
		{
			InetAddress host = InetAddress.getByName("127.0.0.1");
			// Binds port 0 to get a free UDP port and a free TCP port, then closes both so the
			// server process can bind them.
			DatagramSocket udp = new DatagramSocket(0, host);
			ServerSocket tcp = new ServerSocket(0, 1, host);
			udpPort = udp.getLocalPort();
			tcpPort = tcp.getLocalPort();
			udp.close();
			tcp.close();
			String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
			// Runs GameServerStandIn.java through the java launcher's source-file mode with the
			// two ports as arguments. The path is relative to the working directory, and stderr is
			// merged into stdout.
			process = new ProcessBuilder(java, "stubs/GameServerStandIn.java", "" + udpPort, "" + tcpPort).redirectErrorStream(true).start();
			// Blocks until the server prints its first line. The server prints it only after
			// binding both sockets, so tests connect only once it is listening.
			String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
			if (line == null || !line.contains("listening"))
				throw new IllegalStateException("stand-in did not start: " + line);
		}

		String address(ConnectionProtocol protocol)
		{
			return "127.0.0.1:" + (protocol == ConnectionProtocol.Udp ? udpPort : tcpPort);
		}

		/** Stops it as SIGTERM does: it says goodbye to its clients. */
		void stop() throws InterruptedException
		{
			process.destroy();
			process.waitFor(10, TimeUnit.SECONDS);
		}

		/** Kills it: it goes silent. */
		void kill() throws InterruptedException
		{
			// destroyForcibly ends the process without running its shutdown hook, so no disconnect
			// is sent.
			process.destroyForcibly();
			process.waitFor(10, TimeUnit.SECONDS);
		}
	}

	/** A custom type for registerType. */
	static class Point
	{
		final int x;
		final int y;

		Point(int x, int y)
		{
			this.x = x;
			this.y = y;
		}

		public static byte[] serialize(Point point)
		{
			// Eight bytes: x and then y as big-endian ints, which deserialize reads back in the
			// same order.
			return ByteBuffer.allocate(8).putInt(point.x).putInt(point.y).array();
		}

		public static Point deserialize(byte[] bytes)
		{
			ByteBuffer buffer = ByteBuffer.wrap(bytes);
			return new Point(buffer.getInt(), buffer.getInt());
		}

		static void register() throws NoSuchMethodException
		{
			// Both static methods are looked up by reflection. getMethod throws
			// NoSuchMethodException if either signature changes.
			PhotonPeer.registerType(Point.class, (byte) 'P', Point.class.getMethod("serialize", Point.class),
					Point.class.getMethod("deserialize", byte[].class));
		}
	}
}
