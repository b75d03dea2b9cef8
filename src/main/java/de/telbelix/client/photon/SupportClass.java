package de.telbelix.client.photon;

import java.io.PrintStream;
import java.util.Random;

/**
 * Helpers shared by the peers.
 */
class SupportClass
{
	/** Writes the number big-endian into buffer at offset. */
	static void NumberToByteArray(byte[] buffer, int offset, short number)
	{
		buffer[offset] = (byte) (number >> 8);
		buffer[offset + 1] = (byte) number;
	}

	/** Writes the number big-endian into buffer at offset. */
	static void NumberToByteArray(byte[] buffer, int offset, int number)
	{
		buffer[offset] = (byte) (number >> 24);
		buffer[offset + 1] = (byte) (number >> 16);
		buffer[offset + 2] = (byte) (number >> 8);
		buffer[offset + 3] = (byte) number;
	}

	static void WriteStackTrace(Throwable throwable, PrintStream stream)
	{
		throwable.printStackTrace(stream);
	}

	static String HashMapToString(TypedHashMap<?, ?> map)
	{
		return String.valueOf(map);
	}

	/** One random source for all threads. */
	static class ThreadSafeRandom
	{
		private static final Random m_random = new Random();

		static int next()
		{
			synchronized (m_random)
			{
				return m_random.nextInt();
			}
		}
	}
}
