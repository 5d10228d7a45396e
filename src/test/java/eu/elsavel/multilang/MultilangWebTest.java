/*
 * Stores three translations of two English texts, all in one package and file, starts the web
 * server once, and then checks the served page, the JSON from ajax/searchWord and the ajax helper
 * methods. storeRowsAndStart must finish before any test, because get expects the server on
 * localhost port 11111. The search counts asserted below all come from those three rows:
 * Hello/de/Hallo, Hello/fr/Bonjour and Goodbye/de/Auf Wiedersehen.
 */
package eu.elsavel.multilang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import eu.elsavel.database.pojodb.SqlDatabase;
import eu.elsavel.datareprez.jsonImpl.DataObjectJsonImpl;
import eu.elsavel.multilang.TranslationCollector.EnTranslation;
import eu.elsavel.multilang.TranslationCollector.Language;
import eu.elsavel.multilang.TranslationCollector.Package;
import eu.elsavel.multilang.TranslationCollector.SourceFile;
import eu.elsavel.multilang.TranslationCollector.Translation;
import eu.elsavel.multilang.web.MultilangWebStart;
import eu.elsavel.multilang.web.ajax;
import eu.elsavel.web.Context;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class MultilangWebTest
{
	@BeforeClass
	public static void storeRowsAndStart() throws Throwable
	{
		SqlDatabase db = TranslationCollector.openAndInitDatabase(true);
		Package pack = new Package("demo");
		SourceFile file = new SourceFile("/po/demo.po");
		db.insert(pack);
		db.insert(file);
		Map<String, Language> langs = new HashMap<>();
		Map<String, EnTranslation> english = new HashMap<>();
		for(String[] row:new String[][]{{"Hello", "de", "Hallo"}, {"Hello", "fr", "Bonjour"}, {"Goodbye", "de", "Auf Wiedersehen"}})
		{
			// The same English text gets back the same EnTranslation. A null translation marks one
			// that is not yet stored, so Hello is inserted once and its id is reused for both de
			// and fr.
			EnTranslation en = english.computeIfAbsent(row[0], (k)->new EnTranslation());
			if(null == en.translation)
			{
				en.translation = row[0];
				db.insert(en);
			}
			Language lang = langs.computeIfAbsent(row[1], Language::new);
			// An id still 0 marks a language not yet inserted, so de is stored once for its two
			// rows; each Translation then takes the id that the insert set.
			if(0 == lang.id)
			{
				db.insert(lang);
			}
			Translation t = new Translation();
			t.en_translation_id = en.id;
			t.package_id = pack.id;
			t.file_id = file.id;
			t.lang_id = lang.id;
			t.content = row[2];
			db.insert(t);
		}
		MultilangWebStart.main(new String[0]);
	}
	
	protected static String get(String path) throws Exception
	{
		// Any status other than 200 fails the calling test here, before its body is parsed.
		HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:11111/"+path)).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, r.statusCode());
		return r.body();
	}
	
	/**
	 * The position of each filter is its column index, and a null skips that column. For example,
	 * search("draw=1", null, null, null, f) adds only columns[3][search][value]=f, which filters
	 * the translation column.
	 */
	protected static JSONObject search(String query, String... filters) throws Exception
	{
		for(int i=0;i<filters.length;i++)
		{
			if(null != filters[i])
			{
				query += "&columns["+i+"][search][value]="+URLEncoder.encode(filters[i], StandardCharsets.UTF_8);
			}
		}
		// URLEncoder has already encoded the filter values, so the replacements here only
		// percent-encode the brackets of the parameter keys.
		return new JSONObject(get("ajax/searchWord?"+query.replace("[", "%5B").replace("]", "%5D")));
	}
	
	protected static String filter(String value, String type)
	{
		// Builds the same {"value":...,"type":...} string that the webapp sends for a column.
		return new JSONObject().put("value", value).put("type", type).toString();
	}
	
	@Test
	public void pageLinksBundlesAndWebapp() throws Exception
	{
		String page = get("");
		assertTrue(page.contains("<link rel=\"stylesheet\" href=\"https://cdn.datatables.net/v/dt/dt-1.10.20/datatables.min.css\">"));
		assertTrue(page.contains("<script src=\"https://code.jquery.com/jquery-3.4.1.min.js\"></script>"));
		assertTrue(page.contains("<script src=\"/site/webapp.js\"></script>"));
		assertTrue(page.contains("onload=\"main()\""));
		assertTrue(get("site/webapp.js").contains("main = "));
	}
	
	@Test
	public void searchWordFiltersAndPages() throws Exception
	{
		// The server returns draw as it came in, and with no filter both counts are the three
		// stored rows.
		JSONObject all = search("draw=7");
		assertEquals(7, all.getInt("draw"));
		assertEquals(3, all.getInt("recordsTotal"));
		assertEquals(3, all.getInt("recordsFiltered"));
		
		// recordsTotal stays 3 while recordsFiltered counts only matches. The row comes back in
		// the order English, package, language, translation, file.
		JSONObject exact = search("draw=1", null, null, null, filter("Bonjour", "exact"));
		assertEquals(1, exact.getInt("recordsFiltered"));
		assertEquals(Arrays.asList("Hello", "demo", "fr", "Bonjour", "/po/demo.po"), exact.getJSONArray("data").getJSONArray(0).toList());
		assertEquals(3, exact.getInt("recordsTotal"));
		
		// contains ell matches both Hello rows, and exact de on the language column leaves only
		// Hello/de, so filters on several columns combine as AND.
		assertEquals(1, search("draw=1", filter("ell", "contains"), null, filter("de", "exact")).getInt("recordsFiltered"));
		// The regex matches Hallo and Bonjour but not Auf Wiedersehen.
		assertEquals(2, search("draw=1", null, null, null, filter("^(Hal|Bon)", "regex")).getInt("recordsFiltered"));
		
		// With start=2 and length=2 over three rows, the page holds one row, while recordsFiltered
		// still counts all 3.
		JSONObject page = search("draw=1&start=2&length=2");
		assertEquals(3, page.getInt("recordsFiltered"));
		assertEquals(1, page.getJSONArray("data").length());
	}
	
	protected static Context context(String name, String value)
	{
		// The proxied request answers any call whose first argument equals name with value, and
		// everything else with null, so only that one parameter is present.
		return new Context((HttpServletRequest) Proxy.newProxyInstance(MultilangWebTest.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class}, (p, m, a)->name.equals(a[0]) ? value : null), null);
	}
	
	@Test
	public void addSearchFieldRules()
	{
		StringBuilder sql = new StringBuilder();
		List<Object> vars = new ArrayList<>();
		// A null filter, a blank value and the unknown type fuzzy each return false and append
		// nothing to sql or vars.
		assertFalse(ajax.addSearchField(false, sql, vars, "a", null));
		assertFalse(ajax.addSearchField(false, sql, vars, "a", DataObjectJsonImpl.instane.objectFromBlob(filter(" ", "exact").getBytes())));
		assertFalse(ajax.addSearchField(false, sql, vars, "a", DataObjectJsonImpl.instane.objectFromBlob(filter("x", "fuzzy").getBytes())));
		assertEquals("", sql.toString());
		
		// A filter without a type is treated as exact and gives "a = ?".
		assertTrue(ajax.addSearchField(false, sql, vars, "a", DataObjectJsonImpl.instane.objectFromBlob("{\"value\":\"x\"}".getBytes())));
		// With true the clause is preceded by AND, and contains wraps the value as %y% for LIKE.
		assertTrue(ajax.addSearchField(true, sql, vars, "b", DataObjectJsonImpl.instane.objectFromBlob(filter("y", "contains").getBytes())));
		assertEquals("a = ?  AND b LIKE ? ", sql.toString());
		assertEquals(Arrays.asList("x", "%y%"), vars);
	}
	
	@Test
	public void extractIntRules()
	{
		// Surrounding brackets are dropped before parsing, and text that is not a number, or null,
		// gives the default.
		assertEquals(20, ajax.extractInt("[20]", 5));
		assertEquals(7, ajax.extractInt("7", 5));
		assertEquals(5, ajax.extractInt("abc", 5));
		assertEquals(5, ajax.extractInt(null, 5));
	}
	
	@Test
	public void extractSearchRules()
	{
		String key = "columns[2][search][value]";
		// The request only holds the key of column 2, so asking for column 1 finds nothing; a
		// blank value also gives null.
		assertNull(ajax.extractSearch(context(key, "{\"value\":\"x\"}"), 1));
		assertNull(ajax.extractSearch(context(key, "  "), 2));
		assertEquals("x", ajax.extractSearch(context(key, filter("x", "regex")), 2).getString("value"));
		// A filter object wrapped in a JSON array is still read.
		assertEquals("regex", ajax.extractSearch(context(key, "["+filter("x", "regex")+"]"), 2).getString("type"));
	}
}
