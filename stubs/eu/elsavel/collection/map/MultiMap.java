// Stand-in for the maker's library: a map that keeps every value put under a key.
package eu.elsavel.collection.map;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MultiMap<K, V>
{
	protected final Map<K, List<V>> map = new HashMap<>();
	
	public void put(K key, V value)
	{
		map.computeIfAbsent(key, (k)->new ArrayList<>()).add(value);
	}
	
	public Set<K> keySet()
	{
		return map.keySet();
	}
	
	public Collection<V> values()
	{
		List<V> ret = new ArrayList<>();
		for(List<V> l:map.values())
		{
			ret.addAll(l);
		}
		return ret;
	}
}
