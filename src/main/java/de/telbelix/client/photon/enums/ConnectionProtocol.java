package de.telbelix.client.photon.enums;

/**
 * The transport a peer uses to reach the server.
 */
public enum ConnectionProtocol
{
	Udp,
	Tcp
}
