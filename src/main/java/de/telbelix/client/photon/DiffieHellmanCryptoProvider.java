package de.telbelix.client.photon;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Simple class that creates and manages a shared secret and a derived AES symmetric key by following the Diffie-Hellman algorithm. */
class DiffieHellmanCryptoProvider {
	protected final static byte EncryptionParameters = 1;

	private static final String OakleyGenerator = "22";

	
	private static final BigInteger PrimeRoot = new BigInteger(OakleyGenerator, 10);


	private static final BigInteger Prime = new BigInteger(OakleyGroups.OakleyPrime768);

	private BigInteger privateKey;
	
	private BigInteger publicKey;
	
	private BigInteger sharedKey;
	
	private byte[] sharedKeyArray;
	
	private Cipher cipher;
	
	private SecretKeySpec skeySpec;
	
    private IvParameterSpec ivSpec;
    
	public DiffieHellmanCryptoProvider()
	{
		privateKey = GenerateRandomSecret(160);
		
		// generate public key at once
		publicKey = calculatePublicKey();
	}


	private BigInteger GenerateRandomSecret(int bitLength)
	{
		BigInteger PrimeMinusOne = Prime.subtract(BigInteger.ONE);
		BigInteger res;
		do
		{
			res = BigInteger.probablePrime(bitLength, new SecureRandom());
		}
		while (res.compareTo( BigInteger.ZERO) == 0 || res.compareTo(PrimeMinusOne) >= 0);

		return res;
	}

	private BigInteger calculatePublicKey()
	{
		return PrimeRoot.modPow(privateKey, Prime);
	}


	private BigInteger calculateSharedKey(BigInteger otherPartyPublicKey)
	{
		return otherPartyPublicKey.modPow(privateKey, Prime);
	}


	/**
	 * Derives the shared secret key from the given server public key.<br/>
	 * Also initiates an AES instance variable and applies its symmetric key.
	 * This allows encryption and decryption in future messages.
	 * @param otherPublicKey the server public key
	 */
	public void deriveSharedKey( byte[] otherPublicKey) {
		try {
			BigInteger otherPartyPublicKey = new BigInteger( 1, otherPublicKey );
		    sharedKey = calculateSharedKey(otherPartyPublicKey);
		    
		    // hash sharedkey
			sharedKeyArray = sharedKey.toByteArray();
			if( sharedKeyArray[0] == 0x00 ) { // remove leading zero (sign) byte before hashing
				byte[] tempArray = new byte[sharedKeyArray.length-1];
				System.arraycopy(sharedKeyArray, 1, tempArray, 0, tempArray.length);
				sharedKeyArray = tempArray;
			}
			MessageDigest hashSum = java.security.MessageDigest.getInstance("SHA256");
			byte [] hash = hashSum.digest(sharedKeyArray);
			
			skeySpec = new SecretKeySpec( hash, "AES");
			 ivSpec = new IvParameterSpec(new byte[16]);
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		}
	}

	/** Encrypts a byte[] and returns the encrypted data. */
	public byte[] encrypt(byte[] clear)
	{
		try {
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
			return cipher.doFinal(clear);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}
		return null;
	}

	/** Decrypts a byte[] and returns the decrypted data. */
	public byte[] decrypt(byte[] encrypted)
	{
		return decrypt(encrypted, 0,encrypted.length);
	}
	
	/** Decrypts a byte[] and returns the decrypted data. */
	public byte[] decrypt(byte[] encrypted, int offset, int length)
	{
		try {
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
			return cipher.doFinal(encrypted, offset, length);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/** Public key as Byte[], or null if there is none yet. */
	public Byte[] publicKeyArray()
	{
		if( publicKey == null ) return null; //don't have one yet
		
		byte[] pubKey = publicKey.toByteArray();
		
		Byte[] pubKeyReturn = new Byte[pubKey.length];
		for( int i=0; i < pubKey.length; ++i ) {
			pubKeyReturn[i] = pubKey[i];
		}
		return pubKeyReturn;
	}

	/**
	 * Sets the private key to a given value and recalculates the public key.
	 * @param localSecret custom private key
	 */
	protected void setPrivateKey(BigInteger localSecret) {
		privateKey = localSecret;
		// generate public key at once
		publicKey = calculatePublicKey();
	}
	
	protected void setKeys(BigInteger newPrivateKey, BigInteger newPublicKey)
	{
		privateKey = newPrivateKey;
		publicKey = newPublicKey;
	}

	
	public String toString()
	{
		return String.format( "privateKey: %d\npublicKey: %d\nsharedKey: %d\nsharedKey: %s\nalgorithm: %s", 
			this.privateKey, 
			this.publicKey == null ? 0 : this.publicKey , 
			this.sharedKeyArray == null ? 0 : new BigInteger( this.sharedKeyArray ), 
			this.sharedKeyArray == null ? "" : Helpers.ArrayToString( this.sharedKeyArray ),
			this.cipher == null ? "" : this.cipher.getAlgorithm() );
	}
}
