package de.telbelix.client.photon.enums;

/**
 * Indicates the level of priority of a debug message.
 *
 */
public enum DebugLevel {
	/**
	 * No debug messages will be reported.
	 */
	OFF (0), 
	/**
	 * Only error messages will be reported.
	 */
	ERROR (1), 
	/**
	 * Error and warning messages will be reported.
	 */
	WARNING (2), 
	/**
	 * Error, warning and info messages will be reported.
	 */
	INFO (3), 
	/**
	 * All messages will be reported.
	 */
	ALL (5); 
	
	/**
	 * Debug level value carried by this enum. 
	 */
	private byte value;
	
	/**
	 * Values fit in a byte. ALL is 5, not 4, so the levels are not consecutive numbers.
	 */
	DebugLevel(int value) {
		this.value = (byte) value;
	}
	
	public byte value() {
		return value;
	}

	/**
	 * True when this level's value is at least the given level's.
	 */
	public boolean atLeast(DebugLevel level) {
		return value >= level.value;
	}
}
