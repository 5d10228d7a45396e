// Stand-in for the maker's library: running external commands.
package eu.elsavel.process;

import java.io.IOException;
import java.util.Arrays;

public class ProcessTools
{
	public static int processExitStatus(String... cmd) throws IOException, InterruptedException
	{
		return new ProcessBuilder(cmd).inheritIO().start().waitFor();
	}
	
	public static int assertedProcessExitStatus(String... cmd) throws IOException, InterruptedException
	{
		int status = processExitStatus(cmd);
		if(0 != status)
		{
			throw new IOException("Exit status "+status+" of "+Arrays.toString(cmd));
		}
		return status;
	}
}
