/*
 * Byte keys for operation request parameters, numbered downward from -1 to -12.
 */
package de.telbelix.client.photon.enums;

/// <summary>
/// Contains the user-level lite operation parameter codes.
/// </summary>
public class LiteOpKey
{

    public final static byte Code = -12;
    /**
     * Shares -11 with the Data event key, as the actor and property keys below match theirs.
     */
    public final static byte Data = -11;
    public final static byte ReceiverGroup = -10;
    public final static byte Cache = -9;
    public final static byte GameProperties = -8;
    public final static byte ActorProperties = -7;
    public final static byte Broadcast = -6;
    public final static byte Properties = -5;
    public final static byte ActorList = -4;
    public final static byte TargetActorNr = -3;
    public final static byte ActorNr = -2;
    /**
     * RoomName, GameId and Asid all use -1, so the key alone cannot distinguish them.
     */
    public final static byte RoomName = -1;
    public final static byte GameId = -1;
    public final static byte Asid = -1;

}
