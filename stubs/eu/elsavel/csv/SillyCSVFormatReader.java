// Stand-in for the maker's library: reads CSV records as maps from the header's column names, through Commons CSV.
package eu.elsavel.csv;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class SillyCSVFormatReader
{
	protected final URL url;
	protected final Charset charset;
	protected final CSVFormat format;
	protected Iterator<CSVRecord> records;
	protected String[] headers;
	
	public SillyCSVFormatReader(URL url, char quote, char separator, Charset charset, String[] unused)
	{
		this.url = url;
		this.charset = charset;
		this.format = CSVFormat.DEFAULT.builder().setQuote(quote).setDelimiter(separator).get();
	}
	
	public void init() throws IOException
	{
		records = CSVParser.parse(url, charset, format).iterator();
	}
	
	public void readHeaders()
	{
		headers = records.next().values();
	}
	
	public Map<String, String> getRow()
	{
		if(!records.hasNext())
		{
			return null;
		}
		CSVRecord r = records.next();
		Map<String, String> ret = new HashMap<>();
		for(int i=0;i<headers.length && i<r.size();i++)
		{
			ret.put(headers[i], r.get(i));
		}
		return ret;
	}
}
