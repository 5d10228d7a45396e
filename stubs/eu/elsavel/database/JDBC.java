// Stand-in for the maker's library: plain JDBC queries.
package eu.elsavel.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class JDBC
{
	public static void execute(Connection conn, String sql) throws SQLException
	{
		try(Statement st = conn.createStatement())
		{
			st.execute(sql);
		}
	}
	
	public static int getInt(Connection conn, String sql) throws SQLException
	{
		return getIntPrepared(conn, sql);
	}
	
	public static int getIntPrepared(Connection conn, String sql, Object... values) throws SQLException
	{
		try(PreparedStatement ps = prepare(conn, sql, values); ResultSet rs = ps.executeQuery())
		{
			rs.next();
			return rs.getInt(1);
		}
	}
	
	public static DbQueryResultTable getAsDataTablePrepared(Connection conn, String sql, Object... values) throws SQLException
	{
		DbQueryResultTable ret = new DbQueryResultTable();
		try(PreparedStatement ps = prepare(conn, sql, values); ResultSet rs = ps.executeQuery())
		{
			int cols = rs.getMetaData().getColumnCount();
			while(rs.next())
			{
				Object[] row = new Object[cols];
				for(int i=0;i<cols;i++)
				{
					row[i] = rs.getObject(i+1);
				}
				ret.rows.add(row);
			}
		}
		return ret;
	}
	
	public static PreparedStatement prepare(Connection conn, String sql, Object... values) throws SQLException
	{
		PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
		for(int i=0;i<values.length;i++)
		{
			ps.setObject(i+1, values[i]);
		}
		return ps;
	}
}
