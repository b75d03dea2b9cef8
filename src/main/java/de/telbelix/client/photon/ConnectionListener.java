/*
 * Receives a connection's lifecycle events, debug messages and raw incoming packet bytes.
 */
package de.telbelix.client.photon;

import de.telbelix.client.photon.enums.DebugLevel;

interface ConnectionListener
{
    void onDisconnected();
    void onConnectionError();
    void debugMessage(DebugLevel level, String message);
	void onDataPacket(byte[] data);
}
