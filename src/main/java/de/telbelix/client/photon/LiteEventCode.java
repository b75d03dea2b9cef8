package de.telbelix.client.photon;

/** Enumeration of codes for events sent from Lite servers to clients. */
public class LiteEventCode
{
	/** (255) Event code for <i>event: Join</i>.<br/> Server sends this
	    event, when a new actor joins the room. */
	public static final byte Join = -1;

	/** (254) Event code for <i>event: Leave</i>.<br/> Server sends this
	    event, when an actor left the room. */
	public static final byte Leave = -2;

	/** (253) Event code for <i>event: SetProperties</i>.<br/> Server
	    sends this event, when properties change. */
	public static final byte SetProperties = -3;
}
