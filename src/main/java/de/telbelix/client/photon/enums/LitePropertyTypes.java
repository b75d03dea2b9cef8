package de.telbelix.client.photon.enums;

/// <summary>
/// Defines which kinds of property values exist.
/// </summary>
public class LitePropertyTypes
{

    public final static byte None = 0;
    public final static byte Game = 1;
    public final static byte Actor = 2;
    /**
     * GameAndActor (3) is Game | Actor (1 | 2), so these values combine as bit flags.
     */
    public final static byte GameAndActor = 3;

}
