/*
 * Receives a peer's debug output, status changes, operation responses and events on the
 * application side.
 */
package de.telbelix.client.photon;

import de.telbelix.client.photon.enums.DebugLevel;

public interface IPhotonPeerListener
{
    void debugReturn(DebugLevel level, String message);
	void onStatusChanged(StatusCode statusCode);
	void onOperationResponse(OperationResponse operationResponse);
	void onEvent(EventData eventData);
}
