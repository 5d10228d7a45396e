// Stand-in for the maker's library: a file by its path.
package eu.elsavel.file;

import java.io.File;

public class AbstractFile
{
	public final File file;
	
	public AbstractFile(File file)
	{
		this.file = file;
	}
}
