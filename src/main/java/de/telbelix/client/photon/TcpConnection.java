/*
 * Connects to the server over TCP and runs a worker thread that splits the byte stream into frames
 * and hands each to the listener. Every frame starts with a 9-byte header, 3 leading bytes then 6
 * message bytes; a ping-flagged frame is passed on as that header alone, otherwise the length in
 * header bytes 6 and 7 decides how many payload bytes follow. The socket's 100 ms read timeout
 * lets the worker wake to see an interrupt, which stop sends before joining it and closing the
 * socket. start must succeed before sendData, which writes on the same socket.
 */
package de.telbelix.client.photon;

import de.telbelix.client.photon.enums.DebugLevel;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

class TcpConnection implements ServerConnection {
	private final static int SOCKET_TIMEOUT = 100;

	private String serverAddress;
	private int serverPort;
	private ConnectionListener listener;
	private Socket socket;
	private Thread tcpConnectionThread;

	public TcpConnection(String serverAddress, int serverPort, ConnectionListener listener) {
		this.serverAddress = serverAddress;
		this.serverPort = serverPort;
		this.listener = listener;
	}
	
	@Override
	public void sendData(byte[] data, int length) throws IOException {
		socket.getOutputStream().write(data, 0, length);
	}
	
	@Override
	public boolean start() {
		try {
			socket = new Socket(serverAddress, serverPort);
			socket.setSoTimeout(SOCKET_TIMEOUT);
			
	        tcpConnectionThread = new TcpConnectionThread();
	        tcpConnectionThread.start();
			
	        return true;
		} catch (IOException e) {
			listener.onConnectionError();
			// Closes a socket that may have been opened before setSoTimeout failed; no worker runs
			// yet at this point.
			stop();
			return false;
		}
	}
    
    @Override
    public void stop() {
    	if (tcpConnectionThread != null) {
    		tcpConnectionThread.interrupt();
    		
    		try {
    			// Waits for the worker, which sees the interrupt within about one 100 ms timeout,
    			// so the socket is not closed under a running read.
    			tcpConnectionThread.join();
    		} catch (InterruptedException e) {
    			listener.debugMessage(DebugLevel.WARNING, "TCP connection thread stopping was interrupted");
    		}
    		
    		tcpConnectionThread = null;
    	}
    	
    	if (socket != null) {
    		try {
    			socket.close();
    		} catch (IOException e) {
    			listener.debugMessage(DebugLevel.WARNING, "Failed to close TCP socket: " + e.getMessage());
    		}
    	}
    }
    
    @Override
    public boolean isRunning() {
    	// Stays true after the worker ends on its own at end of stream or error, until stop clears
    	// the field.
    	return tcpConnectionThread != null;
    }
    
    /**
     * Worker thread that continuously listens for incoming TCP messages
     */
    private class TcpConnectionThread extends Thread {
        @Override
        public void run() {
        	InputStream stream = null;
        	
        	try {
        		stream = socket.getInputStream();
        	} catch (IOException e) {
        		listener.debugMessage(DebugLevel.ERROR, "Failed to get TCP input stream" + e.getMessage());
        		return;
        	}

			while (!isInterrupted()) {
        		try {
        			// A timeout before any header byte arrives is rethrown and swallowed below, so
        			// the loop rechecks interruption about every 100 ms.
        			byte[] header = readHeaders(stream); 
        			
        			dispatchPacket(header, stream);
        		} catch (SocketTimeoutException e) {
        		} catch (EOFException e) {
        			// the server closed the stream: this worker ends
        			listener.onDisconnected();
        			break;
        		} catch (IOException e) {
        			// a reset or a malformed length leaves no stream to go on with: this worker ends
        			listener.debugMessage(DebugLevel.ERROR, "Failed to read TCP data: " + e.getMessage());
        			listener.onConnectionError();
        			break;
				}
			}
        	
        	if (stream != null)
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
        }
    }
    
    private void dispatchPacket(byte[] header, InputStream stream) throws IOException {
    	// ping response
		if (header[0] == PING_HEADER_FLAG) {
    		listener.onDataPacket(header);
    		return;
    	}
    	
    	// The big-endian length at header bytes 6 and 7 counts the 6 message-header bytes plus
    	// payload: bytes 0x00 0x1A give 26, so 20 payload bytes follow.
    	int msgLength = ((header[6] & 0xFF) << 8) + (header[7] & 0xFF);
		if (msgLength > 0) {
			if (msgLength < MSG_HEADER_BYTES) {
				throw new IOException("Invalid message length: " + msgLength);
			}
            // calculate how many more bytes we need to read
			int payloadLength = (msgLength - MSG_HEADER_BYTES);
			
            byte[] buf = new byte[payloadLength];			
			
			// read payload
			readFully(stream, buf, true);
			
			// Rebuilds the message without its 3 leading bytes: for length 26, header bytes 3 to 8
			// then the 20 payload bytes.
			ByteBuffer commandBuffer = ByteBuffer.allocate(msgLength);
			commandBuffer.put(header, TCP_HEADER_BYTES, MSG_HEADER_BYTES);
			commandBuffer.put(buf,0, payloadLength);
			
			listener.onDataPacket(commandBuffer.array());
		}
    }
    
    private byte[] readHeaders(InputStream stream) throws IOException {
    	byte[] headerBuf = new byte[ALL_HEADER_BYTES];
    	readFully(stream, headerBuf, false);
    	return headerBuf;
	}

    /**
     * Repeats reads until buf is full; the end of the stream throws EOFException. Once a frame
     * has begun, a timeout goes on reading unless the thread was interrupted.
     */
    private void readFully(InputStream stream, byte[] buf, boolean frameBegun) throws IOException {
    	int bytesRead = 0;
    	while (bytesRead < buf.length) {
    		try {
    			int count = stream.read(buf, bytesRead, buf.length - bytesRead);
    			if (count < 0) {
    				throw new EOFException("Stream ended");
    			}
    			bytesRead += count;
    		} catch (SocketTimeoutException e) {
    			// Only a timeout before the first header byte, or after an interrupt, is rethrown;
    			// a partly read frame keeps reading so the stream stays aligned.
    			if ((!frameBegun && bytesRead == 0) || Thread.currentThread().isInterrupted()) {
    				throw e;
    			}
    		}
    	}
    }
    
	private static final int TCP_HEADER_BYTES = 3; 	// TCP header definitions
	private static final int MSG_HEADER_BYTES = 6; 
	private static final int ALL_HEADER_BYTES = TCP_HEADER_BYTES + MSG_HEADER_BYTES;
	private static final byte PING_HEADER_FLAG = -16; // 0xF0; ping response
}
