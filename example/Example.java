// The library's example: connect, exchange keys, send operations, raise an event, read the server
// time and the stats, disconnect.
// Run with the classes built: java -cp target/classes example/Example.java 127.0.0.1:5055 udp
//                        (or: java -cp target/classes example/Example.java 127.0.0.1:4530 tcp)

import de.telbelix.client.photon.EventData;
import de.telbelix.client.photon.IPhotonPeerListener;
import de.telbelix.client.photon.LiteOpCode;
import de.telbelix.client.photon.OperationResponse;
import de.telbelix.client.photon.PhotonPeer;
import de.telbelix.client.photon.StatusCode;
import de.telbelix.client.photon.TypedHashMap;
import de.telbelix.client.photon.enums.ConnectionProtocol;
import de.telbelix.client.photon.enums.DebugLevel;
import de.telbelix.client.photon.enums.LiteOpKey;

import java.util.function.BooleanSupplier;

public class Example
{
	/**
	 * Adds nothing to PhotonPeer; it only passes the listener and the chosen transport to its
	 * constructor.
	 */
	static class GamePeer extends PhotonPeer
	{
		GamePeer(IPhotonPeerListener listener, ConnectionProtocol protocol)
		{
			super(listener, protocol);
		}
	}

	/**
	 * Keeps the last status and running counts of responses and events, which main's wait
	 * conditions poll between service calls.
	 */
	static class Listener implements IPhotonPeerListener
	{
		StatusCode lastStatus;
		int responses;
		int events;

		public void debugReturn(DebugLevel level, String message)
		{
			System.out.println("debug " + level + ": " + message);
		}

		public void onStatusChanged(StatusCode statusCode)
		{
			System.out.println("status: " + statusCode);
			lastStatus = statusCode;
		}

		public void onOperationResponse(OperationResponse operationResponse)
		{
			System.out.println("response: " + operationResponse.ToStringFull());
			responses++;
		}

		public void onEvent(EventData eventData)
		{
			System.out.println("event " + eventData.Code + ": " + eventData.Parameters);
			events++;
		}
	}

	/**
	 * Calls service every 10 ms until done is true or 5000 ms have passed. A timeout returns
	 * quietly, so main moves to its next step whether or not the awaited state came.
	 */
	static void serviceUntil(PhotonPeer peer, BooleanSupplier done) throws InterruptedException
	{
		long deadline = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < deadline)
		{
			peer.service();
			Thread.sleep(10);
		}
	}

	public static void main(String[] args) throws Exception
	{
		String address = args.length > 0 ? args[0] : "127.0.0.1:5055";
		// Only a second argument equal to tcp, in any case, picks TCP; no argument, udp or
		// anything else picks UDP.
		boolean tcp = args.length > 1 && args[1].equalsIgnoreCase("tcp");
		Listener listener = new Listener();
		GamePeer peer = new GamePeer(listener, tcp ? ConnectionProtocol.Tcp : ConnectionProtocol.Udp);
		// Enabled before connect so that the connect's own init message is already counted in the
		// stats.
		peer.setTrafficStatsEnabled(true);

		if (!peer.connect(address, "Example"))
			return;
		// connect only starts the link. The Connect status arrives later through service, so main
		// waits for it before asking for encryption.
		serviceUntil(peer, () -> listener.lastStatus == StatusCode.Connect);

		peer.establishEncryption();
		serviceUntil(peer, () -> listener.lastStatus == StatusCode.EncryptionEstablished);

		// Keys are cast to byte because K is Byte: an int literal would not box to Byte, and put
		// would not compile.
		TypedHashMap<Byte, Object> parameters = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		parameters.put((byte) 1, "Hello");
		parameters.put((byte) 2, 42);
		parameters.put((byte) 3, 2.5);
		peer.opCustom((byte) 10, parameters, true);
		// The response count is cumulative, so the second operation waits for 2 rather than 1.
		serviceUntil(peer, () -> listener.responses == 1);
		peer.opCustom((byte) 11, parameters, true, (byte) 0, true);
		serviceUntil(peer, () -> listener.responses == 2);

		TypedHashMap<Byte, Object> event = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
		event.put(LiteOpKey.Code, (byte) 7);
		event.put(LiteOpKey.Data, "raised by the example");
		peer.opCustom(LiteOpCode.RaiseEvent, event, true);
		// Passes on the first event of any code; nothing here checks that it is the raised code 7.
		serviceUntil(peer, () -> listener.events == 1);

		peer.fetchServerTimestamp();
		// The loop treats a server time of 0 as not yet known.
		serviceUntil(peer, () -> peer.getServerTimeInMilliSeconds() != 0);
		System.out.println("server time: " + peer.getServerTimeInMilliSeconds() + " ms, round trip: " + peer.getRoundTripTime()
				+ " ms (variance " + peer.getRoundTripTimeVariance() + ")");
		System.out.println(peer.VitalStatsToString(true));

		peer.disconnect();
		// Over TCP, disconnect reports Disconnect before it returns, so this wait ends at once.
		serviceUntil(peer, () -> listener.lastStatus == StatusCode.Disconnect);
	}
}
