// Stand-in for the maker's library: writes log lines to the outputs of ElsaVelLoggingFacility.
package eu.elsavel.log;

import java.io.PrintStream;
import java.util.Date;

public class Logger
{
	protected final String name;
	
	public Logger(String name)
	{
		this.name = name;
	}
	
	public void log(LogLevel level, String message)
	{
		String line = String.format("%tF %<tT [%s] %s: %s", new Date(), level, name, message);
		for(PrintStream ps:ElsaVelLoggingFacility.OUTPUTS)
		{
			ps.println(line);
		}
	}
}
