// Stand-in for the maker's library: a DataObject over org.json.
package eu.elsavel.datareprez.jsonImpl;

import eu.elsavel.datareprez.DataObject;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class DataObjectJsonImpl implements DataObject
{
	public static final DataObjectJsonImpl instane = new DataObjectJsonImpl(new JSONObject());
	
	protected final JSONObject json;
	
	public DataObjectJsonImpl(JSONObject json)
	{
		this.json = json;
	}
	
	public DataObjectJsonImpl objectFromBlob(byte[] blob)
	{
		return new DataObjectJsonImpl(new JSONObject(new String(blob, StandardCharsets.UTF_8)));
	}
	
	@Override
	public byte[] toBlob()
	{
		return json.toString().getBytes(StandardCharsets.UTF_8);
	}
	
	@Override
	public String getString(String key)
	{
		return json.isNull(key) ? null : json.get(key).toString();
	}
	
	@Override
	public String optString(String key, String def)
	{
		return json.optString(key, def);
	}
}
