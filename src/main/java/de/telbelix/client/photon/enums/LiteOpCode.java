package de.telbelix.client.photon.enums;

/// <summary>
/// Codes for Operation Requests (OpCodes) for the operations provided by Photon Lite.
/// </summary>
public class LiteOpCode
{

    public final static byte Blank = 0;
    /**
     * Operation codes are signed bytes counting down from -1. Only Blank uses 0.
     */
    public final static byte Join = -1;
    public final static byte Leave = -2;
    public final static byte RaiseEvent = -3;
    public final static byte SetProperties = -4;
    public final static byte GetProperties = -5;
    public final static byte ExchangeKeysForEncryption = -6;

}
