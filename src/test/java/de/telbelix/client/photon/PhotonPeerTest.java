/*
 * Tests PhotonPeer's connect against plain loopback sockets instead of the server process. It
 * covers addresses that are refused on both protocols, and a TCP server that answers the handshake
 * and then goes silent.
 */
package de.telbelix.client.photon;

import de.telbelix.client.photon.enums.ConnectionProtocol;
import de.telbelix.client.photon.enums.PeerStateValue;
import org.junit.Test;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import static org.junit.Assert.*;

public class PhotonPeerTest
{
	@Test
	public void addressWithoutPortOrAClosedPortIsRefused() throws Exception
	{
		// An address without a port must be refused for every protocol, with a debug message and
		// the peer left Disconnected.
		for (ConnectionProtocol protocol : ConnectionProtocol.values())
		{
			TestClient client = new TestClient(protocol);
			assertFalse(client.peer.connect("localhost", "Tests"));
			assertFalse(client.debug.isEmpty());
			assertEquals(PeerStateValue.Disconnected, client.peer.getPeerState());
		}

		// Binding port 0 and closing the socket at once gives a local port with no listener, so
		// the TCP connect must report ExceptionOnConnect.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		closed.close();
		TestClient client = new TestClient(ConnectionProtocol.Tcp);
		assertFalse(client.peer.connect("127.0.0.1:" + closed.getLocalPort(), "Tests"));
		assertTrue(client.statuses.contains(StatusCode.ExceptionOnConnect));
		assertEquals(PeerStateValue.Disconnected, client.peer.getPeerState());
	}

	@Test
	public void tcpPeerTimesOutWhenTheServerGoesSilent() throws Exception
	{
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		TestClient client = new TestClient(ConnectionProtocol.Tcp);
		client.peer.setDisconnectTimeout(500);
		assertTrue(client.peer.connect("127.0.0.1:" + server.getLocalPort(), "Tests"));
		Socket socket = server.accept();
		byte[] init = new byte[TPeer.TCP_HEADER_BYTES + 41];
		new DataInputStream(socket.getInputStream()).readFully(init);
		assertEquals(0, init[TPeer.TCP_HEADER_BYTES + 1]);
		// An Init answer, as GameServerStandIn sends it, completes the connect. After that the
		// socket stays open but silent, so the 500 ms timeout must give TimeoutDisconnect and then
		// Disconnect.
		socket.getOutputStream().write(TPeer.frame(new byte[] { (byte) 0xF3, 1 }, (byte) 0, true));
		assertTrue(client.serviceUntilStatus(StatusCode.Connect));
		assertTrue(client.serviceUntilStatus(StatusCode.TimeoutDisconnect));
		assertTrue(client.statuses.contains(StatusCode.Disconnect));
		socket.close();
		server.close();
	}
}
