// Stand-in for the maker's library: number parsing.
package eu.elsavel.parse;

public class ParsePrimitive
{
	public static int tryParseInt(String s, int def)
	{
		try
		{
			return Integer.parseInt(s.trim());
		}
		catch(RuntimeException e)
		{
			return def;
		}
	}
}
