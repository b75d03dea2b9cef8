package de.telbelix.client.photon;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map that carries the declared types of its keys and values, so Protocol can write them as
 * type codes. It is no HashMap: Protocol serializes the two differently. put checks no types.
 */
public class TypedHashMap<K, V> extends AbstractMap<K, V>
{
	private final Class<?> m_keyType;
	private final Class<?> m_valueType;
	private final HashMap<K, V> m_map;

	public TypedHashMap(Class<?> keyType, Class<?> valueType)
	{
		this(keyType, valueType, 16);
	}

	public TypedHashMap(Class<?> keyType, Class<?> valueType, int initialCapacity)
	{
		m_keyType = keyType;
		m_valueType = valueType;
		m_map = new HashMap<K, V>(initialCapacity);
	}

	public Class<?> keyType()
	{
		return m_keyType;
	}

	public Class<?> valueType()
	{
		return m_valueType;
	}

	@Override
	public V put(K key, V value)
	{
		return m_map.put(key, value);
	}

	@Override
	public V get(Object key)
	{
		return m_map.get(key);
	}

	@Override
	public boolean containsKey(Object key)
	{
		return m_map.containsKey(key);
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet()
	{
		return m_map.entrySet();
	}
}
