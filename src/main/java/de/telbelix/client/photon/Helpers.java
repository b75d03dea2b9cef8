/*
 * Renders bytes as lowercase hex pairs joined by hyphens, so {10, -1} gives 0a-ff; null gives
 * null, an empty array an empty string.
 */
package de.telbelix.client.photon;

public abstract class Helpers {
	public static String ArrayToString(byte[] array) {
		if (array == null) {
			return null;
		} else {
			StringBuilder sb = new StringBuilder(array.length * 2);
			
			// for each byte but the last one
			for (int i=0; i<array.length-1; i++) {
				sb.append(String.format("%02x-", array[i]));
			}
			if (array.length > 0) {
				sb.append(String.format("%02x", array[array.length - 1]));
			}
			
			return sb.toString();
		}
	}
}
