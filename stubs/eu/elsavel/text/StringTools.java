// Stand-in for the maker's library: the string helpers that this project calls.
package eu.elsavel.text;

public class StringTools
{
	public static String getSubstringAfterFirstString(String s, String find, String def)
	{
		int i = s.indexOf(find);
		return i < 0 ? def : s.substring(i + find.length());
	}
	
	public static String getSubstringBeforeFirstString(String s, String find, String def)
	{
		int i = s.indexOf(find);
		return i < 0 ? def : s.substring(0, i);
	}
	
	public static String getSubstringBeforeFirstString(String s, String find)
	{
		return getSubstringBeforeFirstString(s, find, s);
	}
	
	public static boolean isNullOrTrimEmpty(String s)
	{
		return null == s || s.trim().isEmpty();
	}
	
	public static String getFirstBetween(String s, String start, String end, String def)
	{
		String after = null == s ? null : getSubstringAfterFirstString(s, start, null);
		return null == after ? def : getSubstringBeforeFirstString(after, end, def);
	}
	
	public static String replaceAllStrings(String s, String find, String with)
	{
		return s.replace(find, with);
	}
}
