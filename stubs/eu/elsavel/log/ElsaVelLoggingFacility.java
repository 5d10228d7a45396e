// Stand-in for the maker's library: logger creation and log outputs.
package eu.elsavel.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ElsaVelLoggingFacility
{
	protected static final List<PrintStream> OUTPUTS = new CopyOnWriteArrayList<>();
	
	public static Logger getLogger(Loggable loggable)
	{
		return new Logger(loggable.name);
	}
	
	public static void addStdOut()
	{
		OUTPUTS.add(System.out);
	}
	
	public static void startLoggingIntoDirectory(File dir, String prefix) throws IOException
	{
		dir.mkdirs();
		File f = new File(dir, String.format("%s%tF.log", prefix, new Date()));
		OUTPUTS.add(new PrintStream(new FileOutputStream(f, true), true, "UTF-8"));
	}
}
