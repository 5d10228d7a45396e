// Stand-in for the maker's library: creates the indexes that are missing.
package eu.elsavel.database.mysql;

import eu.elsavel.database.JDBC;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class MysqlIndexTools
{
	/**
	 * With rebuild, an existing index of the same name is dropped and created again.
	 */
	public static void bulkEnsureIndexes(Connection conn, List<TableIndex> indexes, boolean rebuild) throws SQLException
	{
		for(TableIndex ti:indexes)
		{
			boolean exists = 0 < JDBC.getIntPrepared(conn, "SELECT count(*) FROM information_schema.statistics WHERE table_schema = DATABASE() AND table_name = ? AND index_name = ?", ti.table, ti.name);
			if(exists && rebuild)
			{
				JDBC.execute(conn, "DROP INDEX `"+ti.name+"` ON `"+ti.table+"`");
			}
			if(!exists || rebuild)
			{
				JDBC.execute(conn, "CREATE INDEX `"+ti.name+"` ON `"+ti.table+"` (`"+String.join("`, `", ti.columns)+"`)");
			}
		}
	}
}
