// Stand-in for the maker's library: files by path, relative to the working folder.
package eu.elsavel.file;

import java.io.File;

public class FileSystemTools
{
	public static final FileSystemTools DEFAULT_FILESYSTEM = new FileSystemTools();
	
	public AbstractFile fromUri(String path)
	{
		return new AbstractFile(new File(path));
	}
}
