/*
 * Checks that two DiffieHellmanCryptoProvider instances agree after swapping public keys. Each
 * decrypts what the other encrypts, including from an offset inside a larger buffer. Ciphertext
 * comes in 16-byte blocks, and toString shows the key as hyphen-joined hex pairs followed by the
 * cipher name.
 */
package de.telbelix.client.photon;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.*;

public class DiffieHellmanCryptoProviderTest
{
	/**
	 * publicKeyArray yields boxed bytes while deriveSharedKey takes a byte array, so each element
	 * is unboxed in turn.
	 */
	static byte[] unboxed(Byte[] boxed)
	{
		byte[] bytes = new byte[boxed.length];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = boxed[i];
		return bytes;
	}

	@Test
	public void twoProvidersAgreeAndDecryptEachOther()
	{
		DiffieHellmanCryptoProvider client = new DiffieHellmanCryptoProvider();
		DiffieHellmanCryptoProvider server = new DiffieHellmanCryptoProvider();
		client.deriveSharedKey(unboxed(server.publicKeyArray()));
		server.deriveSharedKey(unboxed(client.publicKeyArray()));

		byte[] clear = "an operation of 21 b.".getBytes();
		byte[] encrypted = client.encrypt(clear);
		assertFalse(Arrays.equals(clear, Arrays.copyOf(encrypted, clear.length)));
		assertEquals(0, encrypted.length % 16);
		assertArrayEquals(clear, server.decrypt(encrypted));
		byte[] answer = server.encrypt(clear);
		byte[] framed = new byte[answer.length + 2];
		System.arraycopy(answer, 0, framed, 2, answer.length);
		assertArrayEquals(clear, client.decrypt(framed, 2, answer.length));
		assertTrue(client.toString().matches("(?s).*sharedKey: [0-9a-f]{2}(-[0-9a-f]{2})+\nalgorithm: AES/CBC/PKCS5Padding"));
	}
}
