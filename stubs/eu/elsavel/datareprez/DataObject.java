// Stand-in for the maker's library: structured data read by key.
package eu.elsavel.datareprez;

public interface DataObject extends DataCommon
{
	String getString(String key);
	
	String optString(String key, String def);
}
