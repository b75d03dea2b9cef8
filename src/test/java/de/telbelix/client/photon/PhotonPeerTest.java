package de.telbelix.client.photon;

import de.telbelix.client.photon.enums.ConnectionProtocol;
import de.telbelix.client.photon.enums.PeerStateValue;
import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;

import static org.junit.Assert.*;

public class PhotonPeerTest
{
	@Test
	public void addressWithoutPortOrAClosedPortIsRefused() throws Exception
	{
		for (ConnectionProtocol protocol : ConnectionProtocol.values())
		{
			TestClient client = new TestClient(protocol);
			assertFalse(client.peer.connect("localhost", "Tests"));
			assertFalse(client.debug.isEmpty());
			assertEquals(PeerStateValue.Disconnected, client.peer.getPeerState());
		}

		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		closed.close();
		TestClient client = new TestClient(ConnectionProtocol.Tcp);
		assertFalse(client.peer.connect("127.0.0.1:" + closed.getLocalPort(), "Tests"));
		assertTrue(client.statuses.contains(StatusCode.ExceptionOnConnect));
		assertEquals(PeerStateValue.Disconnected, client.peer.getPeerState());
	}
}
