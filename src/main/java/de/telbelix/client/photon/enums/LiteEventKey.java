package de.telbelix.client.photon.enums;

/// <summary>
/// Codes for event data keys used in Photon Lite.
/// </summary>
public class LiteEventKey
{

    public final static byte ActorNr = -2;
    public final static byte TargetActorNr = -3;
    public final static byte ActorList = -4;
    public final static byte Properties = -5;
    public final static byte ActorProperties = -7;
    public final static byte GameProperties = -8;
    /**
     * Data and CustomContent share -11, so a received key -11 matches both names.
     */
    public final static byte Data = -11;
    public final static byte CustomContent = -11;

}
