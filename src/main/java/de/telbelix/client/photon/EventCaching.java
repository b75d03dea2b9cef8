package de.telbelix.client.photon;

/**
 * Tells the server what to do with the event sent.
 * 
 * There are 4 caching options: DoNotCache, MergeCache, ReplaceCache, RemoveCache.
 *  
 */
public class EventCaching {
	/**
	 * Does not cache this event. 
	 */
	public static final byte DoNotCache = (byte) 0;
	
	/**
	 * Cache event. Will be merged to cache for later joining clients.
	 */
	public static final byte MergeCache = (byte) 1;

	/**
	 * Cache event and replace similar cached events already in the cache (by key).
	 */
	public static final byte ReplaceCache = (byte) 2;
	
	/**
	 * Removes events with cache key from the cache.
	 */
	public static final byte RemoveCache = (byte) 3;
}
