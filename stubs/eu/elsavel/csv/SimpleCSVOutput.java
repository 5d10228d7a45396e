// Stand-in for the maker's library: writes CSV records through Commons CSV.
package eu.elsavel.csv;

import java.io.IOException;

import org.apache.commons.csv.CSVFormat;

public class SimpleCSVOutput
{
	protected final StringBuilder to;
	
	public SimpleCSVOutput(StringBuilder to)
	{
		this.to = to;
	}
	
	public void putRow(String... values) throws IOException
	{
		CSVFormat.DEFAULT.printRecord(to, (Object[]) values);
	}
}
