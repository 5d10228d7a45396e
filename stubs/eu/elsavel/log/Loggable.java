// Stand-in for the maker's library: the name that a logger writes under.
package eu.elsavel.log;

public class Loggable
{
	public final String name;
	
	public Loggable(String name)
	{
		this.name = name;
	}
}
