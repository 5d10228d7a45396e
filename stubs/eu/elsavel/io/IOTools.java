// Stand-in for the maker's library: file reading.
package eu.elsavel.io;

import eu.elsavel.interfaces.simple.publish.SimplePublish1;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.stream.Stream;

public class IOTools
{
	public static void feedAllLine(String fileName, SimplePublish1<String> to) throws IOException
	{
		try(Stream<String> lines = Files.lines(Paths.get(fileName), StandardCharsets.UTF_8))
		{
			lines.forEach(to::publish);
		}
	}
}
