package de.telbelix.client.photon;

/**
 * Tells the server which clients should receive a sent event.
 * 
 * There are 3 receiver group options: Others, All, MasterClient.
 *  
 */
public class ReceiverGroup {
	/**
	 * Sent to all other clients in room, but not oneself.
	 */
	public static final byte Others = (byte) 0;
	
	/**
	 * Sent to all clients in room, including oneself.
	 */
	public static final byte All = (byte) 1;

	/**
	 * Sends the event to the Master client only. 
	 */
	public static final byte MasterClient = (byte) 2;
}
