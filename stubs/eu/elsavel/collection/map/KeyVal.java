// Stand-in for the maker's library: a map entry built from its key and value.
package eu.elsavel.collection.map;

import java.util.AbstractMap;

public class KeyVal<K, V> extends AbstractMap.SimpleEntry<K, V>
{
	public KeyVal(K key, V value)
	{
		super(key, value);
	}
}
