// Stand-in for the maker's library: an index that MysqlIndexTools ensures.
package eu.elsavel.database.mysql;

public class TableIndex
{
	public final String table;
	public final String name;
	public final String[] columns;
	
	public TableIndex(String table, String name, String... columns)
	{
		this.table = table;
		this.name = name;
		this.columns = columns;
	}
}
