// Stand-in for the maker's library: a command-line option whose value is the argument after it.
package eu.elsavel.cli;

import eu.elsavel.interfaces.simple.getBy.GetBy1;

import java.util.List;

public class CliEntry<T>
{
	protected GetBy1<T, String> parser;
	protected String description;
	protected String[] names;
	
	public static <T> CliEntry<T> createFirstArgParserEntry(GetBy1<T, String> parser, String description, String... names)
	{
		CliEntry<T> ret = new CliEntry<>();
		ret.parser = parser;
		ret.description = description;
		ret.names = names;
		return ret;
	}
	
	/**
	 * Removes the option and its value from args and returns the parsed value, or null when the
	 * option is absent.
	 */
	public T readFrom(List<String> args)
	{
		for(int i=0;i<args.size()-1;i++)
		{
			for(String n:names)
			{
				if(args.get(i).equals("-"+n))
				{
					args.remove(i);
					return parser.getBy(args.remove(i));
				}
			}
		}
		return null;
	}
	
	public String getHelp()
	{
		return "-"+String.join(", -", names)+" <value>\t"+description;
	}
}
