// Stand-in for the maker's library: turns objects into JSON data.
package eu.elsavel.datareprez.convertFrom;

import eu.elsavel.datareprez.DataCommon;
import eu.elsavel.datareprez.jsonImpl.DataObjectJsonImpl;
import eu.elsavel.reflect.Mirror;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataWrapper
{
	/**
	 * Public fields, arrays, collections and maps become JSON objects and arrays; obj itself must
	 * become an object, which is returned as it is built, without printing and parsing it again.
	 */
	public DataCommon wrap(DataWrapper wrapper, DataObjectJsonImpl prototype, Object obj)
	{
		return new DataObjectJsonImpl((JSONObject) wrapper.convert(obj));
	}
	
	public Object convert(Object obj)
	{
		if(null == obj || obj instanceof String || obj instanceof Number || obj instanceof Boolean)
		{
			return JSONObject.wrap(obj);
		}
		if(obj.getClass().isArray() || obj instanceof Collection)
		{
			JSONArray ret = new JSONArray();
			for(Object o:obj instanceof Collection ? ((Collection<?>) obj).toArray() : toArray(obj))
			{
				ret.put(convert(o));
			}
			return ret;
		}
		JSONObject ret = new JSONObject();
		if(obj instanceof Map)
		{
			((Map<?, ?>) obj).forEach((k, v)->ret.put(String.valueOf(k), convert(v)));
			return ret;
		}
		for(Field f:Mirror.getInstanceFields(obj.getClass()))
		{
			try
			{
				ret.put(f.getName(), convert(f.get(obj)));
			}
			catch(IllegalAccessException e)
			{
				Mirror.propagateAnyway(e);
			}
		}
		return ret;
	}
	
	protected static Object[] toArray(Object array)
	{
		Object[] ret = new Object[Array.getLength(array)];
		for(int i=0;i<ret.length;i++)
		{
			ret[i] = Array.get(array, i);
		}
		return ret;
	}
}
