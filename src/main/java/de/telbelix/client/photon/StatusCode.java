/*
 * Names the statuses a peer passes to onStatusChanged. In TPeer, TimeoutDisconnect and
 * DisconnectByServer are each followed by Disconnect, because both paths end in stopConnection.
 */
package de.telbelix.client.photon;

/**
 * Status changes reported to IPhotonPeerListener.onStatusChanged.
 */
public enum StatusCode
{
	Connect,
	Disconnect,
	ExceptionOnConnect,
	SendError,
	TimeoutDisconnect,
	DisconnectByServer,
	DisconnectByServerLogic,
	DisconnectByServerUserLimit,
	EncryptionEstablished,
	EncryptionFailedToEstablish,
	QueueOutgoingReliableWarning,
	QueueOutgoingUnreliableWarning,
	QueueOutgoingAcksWarning,
	QueueSentWarning,
	QueueIncomingReliableWarning,
	QueueIncomingUnreliableWarning
}
