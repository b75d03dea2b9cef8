/*
 * Byte codes for the message kinds, from initialization through operations, responses and events.
 */
package de.telbelix.client.photon.enums;

public class EgMessageType
{

	public final static byte Init					 = 0;
	public final static byte InitResponse			 = 1;
	public final static byte Operation				 = 2;
	public final static byte OperationResponse		 = 3;
	public final static byte Event					 = 4;
	/**
	 * Code 5 is left unassigned here.
	 */
	public final static byte InternalOperationRequest = 6;
	public final static byte InternalOperationResponse = 7;

}
