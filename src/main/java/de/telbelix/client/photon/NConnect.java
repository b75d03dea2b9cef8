package de.telbelix.client.photon;

import de.telbelix.client.photon.enums.DebugLevel;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/** Class concerned with connection management. */
class NConnect
{
	/** Maximum Transfer Unit setting for local packet lengths over UDP. */
	public static final int LOCAL_MTU = 1400;

	/**
	 * Defines socket listening operation timeout in milliseconds.
	 */
	private static final int SOCKET_TIMEOUT = 100;

	private String serverAddress;
	private int serverPort;
	EnetPeer peer; // peer base
	/** Bool flag indicating if this connection is still relevant for the peer. */
	boolean obsolete;
	
	private Object syncer = new Object(); // Syncer object for socket/obsolete.

	/** UDP socket to Gameserver */
	private DatagramSocket socket;
	
	/** Seed for commands.*/
	private short invocId = 0;

	/** Seed for commands.*/
	@SuppressWarnings("unused")
	private short readInvocId = 0;
	
	private Thread udpListenerThread;

	public NConnect(EnetPeer peer, String serverAddress)
	{
		// use this IP address or URL for the server:
		// Enet commands will try to connect to this address once StartConnection() is called
		String[] addrPort = serverAddress.split( ":" );
		
		this.peer = peer;
		if( addrPort.length != 2 && this.peer.debugOut.value() >= DebugLevel.ERROR.value() ) {
			 this.peer.getListener().debugReturn( DebugLevel.ERROR, "StartConnection() failed. Address must be 'address:port'. Is: "+serverAddress );
		}
		
		this.serverAddress = addrPort[0];
		if( addrPort.length == 2 ) {
			this.serverPort = Integer.parseInt( addrPort[1] );
		}
	}
	
	/**
	 * @return true while the UDP listener thread exists
	 */
	public boolean isRunning() {
		return udpListenerThread != null;
	}
	
	/**
	 * Sends the first length bytes of data to the server.
	 * @param data
	 * @param length
	 * @throws IOException
	 */
	public void sendUdpPackage(byte[] data, int length) throws IOException {
			InetAddress addr = InetAddress.getByName(serverAddress);
			DatagramPacket packet=new DatagramPacket(data, length, addr, serverPort);
			socket.send(packet);
	}
	
	
	/**
	 * Starts a connection to the defined remote server. You must specify the address and port at Peer creation.<br/>
	 *<br/>
	 * This will start an UDP connection.<br/>
	 * You can check the progress of the connection process in Listener.StatusChanged().<br/>
	 * @return if a UDP connection should be possible (eg. address length > 0).
	 */
	public boolean startConnection()
	{
		if( isRunning() ) {
			if( peer.debugOut.value() >= DebugLevel.ERROR.value() ) {
				peer.getListener().debugReturn( DebugLevel.ERROR, "StartConnection() failed: connection still open." );
			}
			return false;
		}
		
		if( serverAddress == null || serverAddress.length() == 0 || serverPort <= 0 ) {
			peer.getListener().debugReturn( DebugLevel.ERROR, "Invalid address or port for UDP connection!" );
			return false;
		}
		
		try {
			socket = new DatagramSocket();
			socket.setSoTimeout(SOCKET_TIMEOUT);
			udpListenerThread=new UdpListenerThread();
			udpListenerThread.start();

			processConnect();
			return true;
		} catch (SocketException e) {
			peer.getListener().debugReturn( DebugLevel.ERROR, e.getMessage() );
			peer.getListener().onStatusChanged( StatusCode.ExceptionOnConnect );
			stopConnection();
			return false;
		}
	}
	
	/**
	 * Stops the listener thread, closes the socket, resets the peer and reports Disconnect.
	 */
	 public void stopConnection()
	{
		if (udpListenerThread != null) {
			udpListenerThread.interrupt();
			try {
				udpListenerThread.join();
			} catch (InterruptedException e) {
				peer.getListener().debugReturn(DebugLevel.WARNING,"UDP listener thread stopping was interrupted");
			}
			udpListenerThread=null;
		}
		if (socket != null)
		{
			synchronized (syncer) {
				obsolete = false;
				socket.close();
			}
		}
		
		peer.initPeerBase();
		peer.getListener().onStatusChanged( StatusCode.Disconnect );
	}

	 /**
	  * Creates a command for connection establishment and enqueues is for sending out.
	  */
	private void processConnect()
	{
		if (peer.debugOut.value() >= DebugLevel.ALL.value())
		{
		    peer.enqueueDebugReturn( DebugLevel.ALL, "ProcessConnect()");
		}

		NCommand command = new NCommand(peer, NCommand.CT_CONNECT, null, (byte) 0xff);
		peer.queueOutgoingReliableCommand(command);
	}

	private class UdpListenerThread extends Thread {
		public void run() {

			while(!isInterrupted())
			{
				byte[] packetBuf = new byte[peer.m_mtu<576?576:peer.m_mtu];
				DatagramPacket packet=new DatagramPacket(packetBuf, packetBuf.length);
				try {
					socket.receive(packet);
					if (packet.getLength() > 0)
					{
						peer.receiveIncomingCommands( packetBuf );
					}
				}
				catch (InterruptedIOException e) {
					// receive timed out; loop again to check for interruption
				} catch (IOException e) {
					peer.getListener().debugReturn(DebugLevel.ERROR,"UDP I/O Error: "+e.getMessage());
				}
			}
		}
	}
}
