/*
 * Serves a server-side search endpoint for a DataTables grid over the translation database.
 * constructQuery turns per-column search parameters into parameterized SQL with a $SELECTION$
 * placeholder. searchWord runs that SQL twice, once as a count and once as a paged row query, and
 * DatatablesResult sends the answer as JSON. The database handle is opened once at class
 * initialization, and each request borrows its own connection and closes it.
 */
package eu.elsavel.multilang.web;

import eu.elsavel.arrays.ArrayTools;
import eu.elsavel.database.DbQueryResultTable;
import eu.elsavel.database.JDBC;
import eu.elsavel.database.pojodb.SqlDatabase;
import eu.elsavel.datareprez.DataCommon;
import eu.elsavel.datareprez.DataObject;
import eu.elsavel.datareprez.convertFrom.DataWrapper;
import eu.elsavel.datareprez.jsonImpl.DataObjectJsonImpl;
import eu.elsavel.log.ElsaVelLoggingFacility;
import eu.elsavel.log.LogLevel;
import eu.elsavel.log.Loggable;
import eu.elsavel.log.Logger;
import eu.elsavel.log.LoggingTools;
import eu.elsavel.multilang.TranslationCollector;
import eu.elsavel.parse.ParsePrimitive;
import eu.elsavel.reflect.Mirror;
import eu.elsavel.rpc.bidirectional.BidirectionalRpcDefaultProtocol;
import eu.elsavel.text.StringTools;
import eu.elsavel.web.Context;
import eu.elsavel.web.dispatch.url.JavaClassURLNode;
import eu.elsavel.web.facility.SiteFacilityTools;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ajax extends JavaClassURLNode
{
	protected static final Logger LOG = ElsaVelLoggingFacility.getLogger(new Loggable("MultilangSql"));
	
	public static final ajax INSTANCE = new ajax();
	public static final SqlDatabase DATABASE = TranslationCollector.openDatabase();
	public static final DataWrapper SER = BidirectionalRpcDefaultProtocol.DEFAULT_RPC_DATA_WRAPPER;
			
	@Override
	protected boolean beforeCall(Context ctx, Method m)
	{
		return true;
	}

	@Override
	protected void afterCall(Context ctx, Method m){}
	
	/**
	 * The field names match the keys DataTables reads from a server-side response, because the
	 * whole object is wrapped as the JSON body.
	 */
	public static class DatatablesResult
	{
		public int draw;
		
		public int recordsTotal;
		public int recordsFiltered;
		public Object data;
		
		public void response(Context ctx)
		{
			DataCommon ret = SER.wrap(SER, DataObjectJsonImpl.instane, this);
			SiteFacilityTools.finishWithMimeSend(ctx, ret.toBlob(), "text/json");
			ctx.finishOperation();
		}
	}
	
	@Override
	protected void backward(Context ctx){}
	
	/**
	 * Parses the text inside the first brackets if there is one, otherwise the whole string, and
	 * falls back to def when parsing fails; "[5]" and "5" both give 5.
	 */
	public static int extractInt(String str, int def)
	{
		return ParsePrimitive.tryParseInt(StringTools.getFirstBetween(str, "[", "]", str), def);
	}
	
	/**
	 * A missing or blank parameter gives null, which means no filter for column i.
	 */
	public static DataObject extractSearch(Context ctx, int i)
	{
		String req = ctx.getRequest().getParameter("columns["+i+"][search][value]");
		
		if(StringTools.isNullOrTrimEmpty(req))
		{
			return null;
		}
		
		return DataObjectJsonImpl.instane.objectFromBlob(StringTools.getFirstBetween(req, "[", "]", req).getBytes());
	}
	
	public static class PreparedQuery
	{
		public String query;
		public Object[] values;
		
		public PreparedQuery(String query, Object... values)
		{
			this.query = query;
			this.values = values;
		}
		
		public PreparedQuery(String query, List<Object> values)
		{
			this.query = query;
			this.values = values.toArray(Mirror.emptyObjectArray);
		}
		
		/**
		 * The extra values are appended after the stored ones, to match placeholders added at the
		 * end of the query, as with LIMIT and OFFSET in searchWord.
		 */
		public Object[] withVars(Object... vars)
		{
			return ArrayTools.arrayConcat(values, vars);
		}
	}
	
	/**
	 * Returns true only when a condition was appended; a null object, a blank value or an unknown
	 * type appends nothing, and the type defaults to exact. For example, contains with abc and
	 * hasBefore true appends " AND t.content LIKE ? " and binds "%abc%". Only fieldName enters the
	 * SQL text.
	 */
	public static boolean addSearchField(boolean hasBefore, StringBuilder to, List<Object> toVars, String fieldName, DataObject data)
	{
		if(null == data)
		{
			return false;
		}
		
		String val = data.getString("value");
		if(StringTools.isNullOrTrimEmpty(val))
		{
			return false;
		}
		
		String op = null;
		String wrap = null;
		
		switch(data.optString("type", "exact"))
		{
			case "exact":
				op = " = ";
				break;
			
			case "contains":
				op = " LIKE ";
				wrap = "%";
				break;
			
			case "regex":
				op = " REGEXP ";
			break;
		}
		
		if(null == op)
		{
			return false;
		}
		
		if(hasBefore)
		{
			to.append(" AND ");
		}
		
		to.append(fieldName);
		to.append(op);
		to.append("? ");
		
		if(null != wrap)
		{
			val = wrap + val + wrap;
		}
		
		toVars.add(val);
		
		return true;
	}
	
	public static PreparedQuery constructQuery(Context ctx)
	{
		// Column positions 0 to 4 map in order onto the five fields searched below.
		DataObject sEnglish = extractSearch(ctx, 0);
		DataObject sPackage = extractSearch(ctx, 1);
		DataObject sLanguage = extractSearch(ctx, 2);
		DataObject sContent = extractSearch(ctx, 3);
		DataObject sFile = extractSearch(ctx, 4);
		
		StringBuilder sb = new StringBuilder();
		
		List<Object> vars = new ArrayList<>();
		// searchWord replaces $SELECTION$, so the filtered count and the row query share the same
		// joins and filters.
		sb.append("SELECT $SELECTION$ FROM english AS en ");
		sb.append("JOIN translation as t ON en.id = t.en_translation_id ");
		sb.append("JOIN language AS lang ON t.lang_id = lang.id ");
		sb.append("JOIN package AS pack ON t.package_id = pack.id ");
		sb.append("JOIN file as f ON f.id = t.file_id ");
		
		boolean hasPrevArg = false;
		
		StringBuilder sub = new StringBuilder();
		// Once a condition has been appended, hasPrevArg stays true, so each later condition gets
		// an AND prefix.
		hasPrevArg |= addSearchField(hasPrevArg, sub, vars, "en.translation", sEnglish);
		hasPrevArg |= addSearchField(hasPrevArg, sub, vars, "pack.package_name", sPackage);
		hasPrevArg |= addSearchField(hasPrevArg, sub, vars, "lang.language", sLanguage);
		hasPrevArg |= addSearchField(hasPrevArg, sub, vars, "t.content", sContent);
		hasPrevArg |= addSearchField(hasPrevArg, sub, vars, "f.file", sFile);
		
		if(sub.length() > 0)
		{
			sb.append(" WHERE ");
			sb.append(sub);
			
			LoggingTools.tryLogFormat(LOG, LogLevel.INFO, "`%s` inquiring for mysql query `%s`, vars `%s`", ctx.getEnv().get(CtxEnvKeys.request_id.name()), sub, vars);
		}
		
		return new PreparedQuery(sb.toString(), vars);
	}
	
	public static void searchWord(Context ctx) throws SQLException
	{
		int start = extractInt(ctx.getRequest().getParameter("start"), 0);
		// Without a length parameter, the LIMIT is Integer.MAX_VALUE, which returns every matching
		// row.
		int length = extractInt(ctx.getRequest().getParameter("length"), Integer.MAX_VALUE);
		
		PreparedQuery pq = constructQuery(ctx);
		
		try(Connection conn = DATABASE.getConnection())
		{
			DatatablesResult ret = new DatatablesResult();
			// DataTables drops an answer whose draw is older than its last request.
			ret.draw = extractInt(ctx.getRequest().getParameter("draw"), 0);
			
			// This counts all translation rows with no joins or filters, unlike recordsFiltered.
			ret.recordsTotal = JDBC.getInt(conn, "SELECT count(*) FROM translation");
			
			ret.recordsFiltered = JDBC.getIntPrepared(conn, StringTools.replaceAllStrings(pq.query, "$SELECTION$", "count(*)"), pq.values);
			
			String req = 
				StringTools.replaceAllStrings(pq.query, "$SELECTION$", "en.translation AS english,  pack.package_name AS package, lang.language AS language, t.content AS content, f.file AS file ") + " LIMIT ? OFFSET ?";
			
			// The (length, start) order of the arguments matches " LIMIT ? OFFSET ?".
			DbQueryResultTable table = JDBC.getAsDataTablePrepared
			(
				conn,
				req,
				pq.withVars(length, start)
			);
			
			ret.data = table.rows;
			
			ret.response(ctx);
		}
		
		ctx.finishOperation();
	}
	
	@Override
	protected boolean endpoint(Context ctx)
	{
		return false;
	}
	
	@Override
	protected boolean access(Context ctx)
	{
		return true;
	}
}
