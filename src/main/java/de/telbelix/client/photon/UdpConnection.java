/*
 * Talks to the server over UDP: start opens a socket on a local port with a 100 ms receive timeout
 * and a listener thread that hands each non-empty datagram's buffer to the listener, while
 * sendData resolves the server name and sends one datagram per call. stop interrupts and joins the
 * thread, then closes the socket. Two invocation counters are kept for callers and are only read
 * and written through the accessors.
 */
package de.telbelix.client.photon;

import de.telbelix.client.photon.enums.DebugLevel;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

class UdpConnection implements ServerConnection {
	/**
	 * Receive buffer size; a longer datagram's excess bytes are discarded by receive.
	 */
	public static final int LOCAL_MTU = 1400;
	private final static int SOCKET_TIMEOUT = 100;
	
	private String serverAddress;
	private int serverPort;
	private ConnectionListener listener;
	private DatagramSocket socket;
	private Thread udpListenerThread;
	
	private short invocId = 0;
	private short readInvocId = 0;
	
	public UdpConnection(String serverAddress, int serverPort, ConnectionListener listener) {
		this.serverAddress = serverAddress;
		this.serverPort = serverPort;
		this.listener = listener;
	}
	
	@Override
	public boolean isRunning() {
		return udpListenerThread != null;
	}
	
	@Override
	public void sendData(byte[] data, int length) throws IOException {
		InetAddress addr = InetAddress.getByName(serverAddress);
		DatagramPacket packet = new DatagramPacket(data, length, addr, serverPort);
		socket.send(packet);
	}

	@Override
	public boolean start() {
		try {
			socket = new DatagramSocket();
			socket.setSoTimeout(SOCKET_TIMEOUT);
			
			udpListenerThread = new UdpListenerThread();
			udpListenerThread.start();
			return true;
		} catch (SocketException e) {
			listener.debugMessage(DebugLevel.ERROR, e.getMessage());
			listener.onConnectionError();
			stop();
			return false;
		}
	}

	@Override
	public void stop() {
		if (udpListenerThread != null) {
    		udpListenerThread.interrupt();
    		
			try {
				udpListenerThread.join();
			} catch (InterruptedException e) {
    			listener.debugMessage(DebugLevel.WARNING, "UDP listener thread stopping was interrupted");
			}
    		
    		udpListenerThread = null;
    	}
    	
    	if (socket != null) {
    		socket.close();
    	}
	}
	
	private class UdpListenerThread extends Thread {
        @Override
        public void run() {
			while (!isInterrupted()) {
				// A fresh buffer per datagram, because the array itself goes to the listener and a
				// reused one would be overwritten by the next receive.
				byte[] packetBuf = new byte[LOCAL_MTU];
				DatagramPacket packet = new DatagramPacket(packetBuf, packetBuf.length);
				
				try {
					// The whole 1400-byte buffer is delivered, not just getLength() bytes; unused
					// tail bytes stay zero.
					socket.receive(packet);
					
					// ignore empty datagrams
					if (packet.getLength() > 0)
						listener.onDataPacket(packetBuf);
				} catch (InterruptedIOException e) {
          		// receive timed out; loop checks for interruption
				} catch (IOException e) {
					listener.debugMessage(DebugLevel.ERROR, "UDP I/O Error: " + e.getMessage());
				}
			}
		}
	}

	public short getInvocId() {
		return invocId;
	}

	public void setInvocId(short invocId) {
		this.invocId = invocId;
	}
	
	public void increaseInvocId() {
		// Short arithmetic wraps: 32767 becomes -32768.
		invocId++;
	}

	public short getReadInvocId() {
		return readInvocId;
	}

	public void setReadInvocId(short readInvocId) {
		this.readInvocId = readInvocId;
	}
}
