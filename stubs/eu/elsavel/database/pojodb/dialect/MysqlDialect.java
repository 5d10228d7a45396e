// Stand-in for the maker's library: how SqlDatabase writes MySQL.
package eu.elsavel.database.pojodb.dialect;

public class MysqlDialect
{
	public String quote(String name)
	{
		return "`"+name+"`";
	}
	
	public String idColumn(String name)
	{
		return quote(name)+" INT NOT NULL AUTO_INCREMENT PRIMARY KEY";
	}
}
