// Stand-in for the maker's library: formatted logging that never throws on a bad format.
package eu.elsavel.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

public class LoggingTools
{
	protected static String format(String format, Object... args)
	{
		try
		{
			return String.format(format, args);
		}
		catch(RuntimeException e)
		{
			return format+" "+Arrays.toString(args);
		}
	}
	
	public static void tryLogFormat(Logger logger, LogLevel level, String format, Object... args)
	{
		logger.log(level, format(format, args));
	}
	
	public static void tryLogFormatException(Logger logger, LogLevel level, Throwable t, String format, Object... args)
	{
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		logger.log(level, format(format, args)+System.lineSeparator()+sw);
	}
}
