// Stand-in for the maker's library: stores models in tables, one public field a column.
package eu.elsavel.database.pojodb;

import eu.elsavel.database.ConnectionCreator;
import eu.elsavel.database.JDBC;
import eu.elsavel.database.annotations.Indexed;
import eu.elsavel.database.annotations.Length;
import eu.elsavel.database.annotations.Type;
import eu.elsavel.database.jdbc.Id;
import eu.elsavel.database.pojodb.dialect.MysqlDialect;
import eu.elsavel.reflect.Mirror;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SqlDatabase
{
	protected final ConnectionCreator creator;
	protected final MysqlDialect dialect;
	
	public SqlDatabase(ConnectionCreator creator, MysqlDialect dialect)
	{
		this.creator = creator;
		this.dialect = dialect;
	}
	
	public Connection getConnection()
	{
		return creator.get();
	}
	
	protected String table(Class<? extends Model> cls) throws Exception
	{
		return dialect.quote(cls.getConstructor().newInstance().getTable());
	}
	
	protected static String columnType(Field f)
	{
		if(f.isAnnotationPresent(Type.class))
		{
			return f.getAnnotation(Type.class).type();
		}
		if(f.isAnnotationPresent(Length.class))
		{
			return "VARCHAR("+f.getAnnotation(Length.class).length()+")";
		}
		return String.class == f.getType() ? "TEXT" : "INT";
	}
	
	public void ensureTable(Class<? extends Model> cls) throws Exception
	{
		StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table(cls)).append(" (");
		StringBuilder indexes = new StringBuilder();
		for(Field f:Mirror.getInstanceFields(cls))
		{
			String name = dialect.quote(f.getName());
			sb.append(f.isAnnotationPresent(Id.class) ? dialect.idColumn(f.getName()) : name+" "+columnType(f)).append(", ");
			if(f.isAnnotationPresent(Indexed.class))
			{
				indexes.append("INDEX (").append(name).append("), ");
			}
		}
		sb.append(indexes);
		sb.setLength(sb.length()-2);
		try(Connection conn = getConnection())
		{
			JDBC.execute(conn, sb.append(")").toString());
		}
	}
	
	/**
	 * Writes the model as a new row and sets its @Id field to the generated key.
	 */
	public void insert(Model m) throws Exception
	{
		StringBuilder names = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		List<Object> values = new ArrayList<>();
		Field id = null;
		for(Field f:Mirror.getInstanceFields(m.getClass()))
		{
			if(f.isAnnotationPresent(Id.class))
			{
				id = f;
			}
			else
			{
				names.append(", ").append(dialect.quote(f.getName()));
				marks.append(", ?");
				values.add(f.get(m));
			}
		}
		String sql = "INSERT INTO "+dialect.quote(m.getTable())+" ("+names.substring(2)+") VALUES ("+marks.substring(2)+")";
		try(Connection conn = getConnection(); PreparedStatement ps = JDBC.prepare(conn, sql, values.toArray()))
		{
			ps.executeUpdate();
			try(ResultSet rs = ps.getGeneratedKeys())
			{
				if(null != id && rs.next())
				{
					id.set(m, rs.getInt(1));
				}
			}
		}
	}
	
	public <T extends Model> T getInstance(Class<T> cls, String field, Object value) throws Exception
	{
		List<T> ret = new ArrayList<>();
		select(cls, ret, " WHERE "+dialect.quote(field)+" = ? LIMIT 1", value);
		return ret.isEmpty() ? null : ret.get(0);
	}
	
	public <T extends Model> void getAllInstance(Class<T> cls, Collection<T> to) throws Exception
	{
		select(cls, to, "");
	}
	
	protected <T extends Model> void select(Class<T> cls, Collection<T> to, String where, Object... values) throws Exception
	{
		try(Connection conn = getConnection(); PreparedStatement ps = JDBC.prepare(conn, "SELECT * FROM "+table(cls)+where, values); ResultSet rs = ps.executeQuery())
		{
			while(rs.next())
			{
				T t = cls.getConstructor().newInstance();
				for(Field f:Mirror.getInstanceFields(cls))
				{
					f.set(t, rs.getObject(f.getName()));
				}
				to.add(t);
			}
		}
	}
}
