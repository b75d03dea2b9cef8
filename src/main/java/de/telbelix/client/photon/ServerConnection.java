package de.telbelix.client.photon;

import java.io.IOException;

interface ServerConnection
{
	/**
	 * Sends data to the server
	 * 
	 * @param data
	 *            - the data to be sent
	 * @param length
	 *            - the number of bytes to be sent
	 * @throws IOException
	 *             - in case an error occurred while sending data
	 */
	void sendData(byte[] data, int length) throws IOException;

	/**
	 * Starts the connection to the server
	 * 
	 * @return true if successfully connected
	 */
	boolean start();

	void stop();

	boolean isRunning();
}
