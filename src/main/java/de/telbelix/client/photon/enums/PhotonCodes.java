package de.telbelix.client.photon.enums;

/// <summary>
/// This container class brings together all important "InitEncryption" structures. 
/// </summary>
public class PhotonCodes
{

    /// <summary>
    /// Key code for ClientKey
    /// </summary>
    public final static byte ParameterCodeClientKey = 1;
    /// <summary>
    /// Key code for ServerKey
    /// </summary>
    public final static byte ParameterCodeServerKey = 1;

    /// <summary>
    /// Op code for InitEncryption.
    /// </summary>
    public final static byte OperationCodeInitEncryption = 0;

    /// <summary>
    /// Return-code for a successful InitEncryption.
    /// </summary>
    public final static byte OperationResultCodeOk = 0;
}
