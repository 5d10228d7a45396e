/*
 * Builds a multilingual corpus from Debian packages: it finds .po and .mo translation files with
 * apt-file, downloads and unpacks the packages that ship them, parses each file into
 * English-to-translation pairs and writes them to translations.csv or to MySQL tables. main runs
 * the chosen stages in enum order, and the first stage other than the search reads
 * translation-lists into debPackages, the shared state that later stages read. Each path gets a
 * locale from the patterns the static block builds out of LOCALES. Parsing runs on worker threads
 * that pass each pair to a SimplePublish5 callback, either a CSV writer or DatabaseImportContext,
 * which csvToDb also uses to load the CSV back into the database.
 */
package eu.elsavel.multilang;

import eu.elsavel.cli.CliEntry;
import eu.elsavel.collection.CollectionTools;
import eu.elsavel.collection.map.KeyVal;
import eu.elsavel.collection.map.MultiMap;
import eu.elsavel.csv.SillyCSVFormatReader;
import eu.elsavel.csv.SimpleCSVOutput;
import eu.elsavel.database.ConnectionCreator;
import eu.elsavel.database.JDBC;
import eu.elsavel.database.annotations.Indexed;
import eu.elsavel.database.annotations.Length;
import eu.elsavel.database.annotations.Type;
import eu.elsavel.database.impl.UsualDbModel;
import eu.elsavel.database.jdbc.Id;
import eu.elsavel.database.mysql.MysqlIndexTools;
import eu.elsavel.database.mysql.TableIndex;
import eu.elsavel.database.pojodb.Model;
import eu.elsavel.database.pojodb.SqlDatabase;
import eu.elsavel.database.pojodb.dialect.MysqlDialect;
import eu.elsavel.interfaces.simple.getBy.GetBy1;
import eu.elsavel.interfaces.simple.publish.SimplePublish5;
import eu.elsavel.io.IOTools;
import eu.elsavel.log.ElsaVelLoggingFacility;
import eu.elsavel.log.LogLevel;
import eu.elsavel.log.Loggable;
import eu.elsavel.log.Logger;
import eu.elsavel.log.LoggingTools;
import eu.elsavel.multithread.MultithreadingTools;
import eu.elsavel.process.ProcessTools;
import eu.elsavel.reflect.Mirror;
import eu.elsavel.text.StringTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class TranslationCollector
{
	protected static final Logger LOG = ElsaVelLoggingFacility.getLogger(new Loggable("TranslationCollector"));
	
	/**
	 * Row of the language table, one per locale code; getLanguages looks it up by the code string.
	 */
	public static class Language extends UsualDbModel
	{
		/**
		 * importTranslationToDb reads this id right after db.insert, as the foreign key for
		 * Translation rows.
		 */
		@Id
		public int id;
		
		@Length(length = 16)
		@Indexed
		public String language;
		
		public Language()
		{}
		
		public Language(String lang)
		{
			this.language = lang;
		}
		
		@Override
		public String getTable()
		{
			return "language";
		}
	}
	
	/**
	 * Row of the package table, keyed by the root package name that is also the debPackages key.
	 */
	public static class Package extends UsualDbModel
	{
		@Id
		public int id;
		
		@Length(length = 64)
		@Indexed
		public String package_name;
		
		public Package()
		{}
		
		public Package(String p)
		{
			this.package_name = p;
		}
		
		@Override
		public String getTable()
		{
			return "package";
		}
	}
	
	/**
	 * Row of the file table, keyed by the trimmed path from translation-lists.
	 */
	public static class SourceFile extends UsualDbModel
	{
		@Id
		public int id;
		
		@Length(length = 256)
		@Indexed
		public String file;
		
		public SourceFile()
		{}
		
		public SourceFile(String p)
		{
			this.file = p;
		}
		
		@Override
		public String getTable()
		{
			return "file";
		}
	}
	
	/**
	 * Row of the english table: one distinct msgid text that many Translation rows point to.
	 */
	public static class EnTranslation extends UsualDbModel
	{
		@Id
		public int id;
		
		/**
		 * The column is 512 chars wide, and importTranslationToDb skips texts of 500 chars or more
		 * before they get here.
		 */
		@Type(type=" VARCHAR(512) CHARACTER SET utf8 COLLATE utf8_bin")
		@Indexed
		public String translation;
		
		@Override
		public String getTable()
		{
			return "english";
		}
	}
	
	/**
	 * One translated string: its content plus ids linking it to its English text, file, package
	 * and language, which the indexes in openAndInitDatabase combine.
	 */
	public static class Translation extends UsualDbModel
	{
		@Id
		public int id;
		
		/**
		 * Filled in importTranslationToDb from the EnTranslation row and from the cached
		 * SourceFile, Package and Language rows.
		 */
		public int en_translation_id;
		public int file_id;
		public int package_id;
		public int lang_id;
		
		@Type(type="VARCHAR(700) CHARACTER SET utf8 COLLATE utf8_bin")
		@Indexed
		public String content;
		
		@Override
		public String getTable()
		{
			return "translation";
		}
	}
	
	/**
	 * Fixed pool of 4 threads with an unbounded queue; only the .mo watchdogs in
	 * loadTranslationFile run here, so extra watchdogs wait in the queue.
	 */
	protected static ThreadPoolExecutor EXEC = new ThreadPoolExecutor(4, 4, 5, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());
	/**
	 * Trims the line and strips one pair of surrounding double quotes, leaving inner escape
	 * sequences as they are; e.g. `  "Open"  ` becomes `Open`, while an unquoted `Open` is only
	 * trimmed.
	 */
	protected static String extract(String txt)
	{
		txt = txt.trim();
		if(txt.startsWith("\"") && txt.endsWith("\""))
		{
			txt = txt.substring(1, txt.length()-1);
		}
		return txt;
	}
	
	//TODO get a decent parser to get the correct syntax/etc.
	public static Map<String, String> loadPo(InputStream is) throws Exception
	{
		// Line state machine: a `msgid ` line flushes the previous pair and starts a new id, a
		// `msgstr ` line switches to collecting the string, other lines extend whichever one is
		// open, and a blank line closes both. A pair with an empty id or string is dropped, so the
		// header entry with msgid "" never enters the map. A repeated id keeps the last string
		// read. The reader uses the platform default charset.
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		
		String line = null;
		boolean sMsgId = false;
		boolean sMsgStr = false;
		StringBuilder msgId = new StringBuilder();
		StringBuilder msgStr = new StringBuilder();
		
		Map<String, String> ret = new HashMap<>();
		while(null != (line = br.readLine()))
		{
			// After a blank line both flags are off, so comment lines before the next msgid are
			// not appended; the finished pair is only stored when the next msgid arrives.
			if(0 == line.length())
			{
				sMsgId = false;
				sMsgStr = false;
			}
			
			if(line.startsWith("msgid "))
			{
				// Store the finished pair before the buffers are cleared for the new entry.
				if(msgId.length() > 0 && msgStr.length() > 0)
				{
					ret.put(msgId.toString(), msgStr.toString());
				}
				
				msgId.setLength(0);
				msgStr.setLength(0);
				sMsgId = true;
				msgId.append(extract(StringTools.getSubstringAfterFirstString(line, "msgid ", line)));
			}
			else if(line.startsWith("msgstr "))
			{
				sMsgId = false;
				sMsgStr = true;
				msgStr.append(extract(StringTools.getSubstringAfterFirstString(line, "msgstr ", line)));
			}
			else if(sMsgId)
			{
				// Continuation of a wrapped string: each quoted piece is joined without a
				// separator, e.g. `msgid ""`, `"Hello "`, `"world"` yields `Hello world`.
				msgId.append(extract(line));
			}
			else if(sMsgStr)
			{
				msgStr.append(extract(line));
			}
		}
		
		//store the last entry of the file too
		if(msgId.length() > 0 && msgStr.length() > 0)
		{
			ret.put(msgId.toString(), msgStr.toString());
		}
		
		return ret;
	}
	
	/**
	 * Groups translation files under a root package; files maps each full binary package name to
	 * the paths it ships, since one root can cover several -l10n or -i18n packages.
	 */
	public static class DebPackage
	{
		public String packageName;
		public MultiMap<String, String> files = new MultiMap<>();
	}
	
	/**
	 * Keeps the part before the first `-l10n`, then before the first `-i18n`, so language packs
	 * and their main package share one DebPackage key.
	 */
	public static String getRootPackage(String name)
	{
		name = StringTools.getSubstringBeforeFirstString(name, "-l10n");
		name = StringTools.getSubstringBeforeFirstString(name, "-i18n");
		return name;
	}
	
	/**
	 * Finds the DebPackage by root name, or creates and registers it on first use; the caller's
	 * full package name is not stored here.
	 */
	protected static DebPackage getOrCreatePackage(Map<String, DebPackage> packages, String packageName)
	{
		String root = getRootPackage(packageName);
		DebPackage ret = packages.get(root);
		if(null == ret)
		{
			ret = new DebPackage();
			ret.packageName = root;
			packages.put(root, ret);
		}
		
		return ret;
	}
	
	/**
	 * Extracts every file in ./debs into ./files in parallel. All packages unpack into the same
	 * tree, so a listed path such as /usr/share/locale/... ends up under ./files, where
	 * TranslationParseTask reads it. Each failure is logged and skipped.
	 */
	protected void unpackFiles(int concurrency) throws IOException, InterruptedException
	{
		LoggingTools.tryLogFormat(LOG, LogLevel.INFO, "Executing step `%s`", TranslationCollectorStages.unpack_packages.name());
		
		File dir = new File("./debs");		
		File files = new File("./files");
		files.mkdirs();
			
		MultithreadingTools.processAllConcurrently(concurrency,CollectionTools.inlineArrayList(dir.list()),(f)->
		{
			try
			{
				LoggingTools.tryLogFormat(LOG, LogLevel.INFO, "Unpack deb file: `%s`", f);
				// The .deb name is passed to bash as $1 rather than spliced into the script text,
				// so a name with spaces stays one argument.
				ProcessBuilder pb = new ProcessBuilder("bash", "-c", "cd ./files; dpkg --fsys-tarfile ../debs/\"$1\" | tar x", "bash", f);
				pb.inheritIO();
				pb.start().waitFor();
			}
			catch(Exception e)
			{
				LoggingTools.tryLogFormatException(LOG, LogLevel.ERROR, e, "Exception while extracting debian package `%s` ", f);
			}
			return null;
			
		});
	}
	
	/**
	 * Dispatches by extension: .po files are parsed directly, .mo files are turned back into PO
	 * text by msgunfmt and parsed from its output, and any other file logs `not useful` and
	 * returns null. An exception is logged and also gives null, which callers treat as no
	 * translations.
	 */
	public static Map<String, String> loadTranslationFile(String file) throws Exception
	{
		try
		{
			if(file.endsWith(".po"))
			{
				try(FileInputStream fis = new FileInputStream(file);)
				{
					return loadPo(fis);
				}
			}
			else if(file.endsWith(".mo"))
			{
				ProcessBuilder pb = new ProcessBuilder("msgunfmt", file);
				Process proc = pb.start();
				// The start time is taken before scheduling, so the watchdog's 2-second deadline
				// counts from process launch and not from when the watchdog thread runs.
				long start = System.currentTimeMillis();
				
				//kill the converter process if it runs too long
				EXEC.execute(()->
				{
					// Time left to the deadline: a watchdog that started after 1500 ms in the
					// queue sleeps 500 ms, and one that started after 2500 ms gets a negative
					// value and checks the process at once.
					long sleep = start+2000-System.currentTimeMillis();
					if(sleep > 0)
					{
						try
						{
							Thread.sleep(sleep);
						}
						catch(InterruptedException e)
						{}
					}
					// Stops a msgunfmt that is still running, so the worker reading its output is
					// not blocked indefinitely.
					if(proc.isAlive())
					{
						proc.destroyForcibly();
					}
				});
				// Parsing runs on the calling thread while the watchdog runs in EXEC; the exit
				// status of msgunfmt is not checked.
				return loadPo(proc.getInputStream());
			}
		}
		catch(Exception e)
		{
			LoggingTools.tryLogFormat(LOG, LogLevel.ERROR, "Can't process file: %s", file);
			return null;
		}
		LoggingTools.tryLogFormat(LOG, LogLevel.INFO, "File is not useful: %s", file);

		return null;
	}
	
	/**
	 * Loads every row of the table and keys it by indexer; if two rows give the same key, the one
	 * read later replaces the earlier one.
	 */
	public static <T extends Model,K> Map<K,T> getIndexed(SqlDatabase db, Class<T> cls, GetBy1<K,T> indexer) throws Exception
	{
		Map<K,T> ret = new HashMap<>();
		List<T> elems = new ArrayList<>();
		db.getAllInstance(cls, elems);
		
		for(T t:elems)
		{
			ret.put(indexer.getBy(t),t);
		}
		
		return ret;
	}
	
	/**
	 * Returns the table's rows keyed by indexer and inserts a row made by creator for each key in
	 * keyset that is not yet present, so the map then covers keyset plus any older rows. A failed
	 * insert is logged as fatal and the exception goes to Mirror.propagateAnyway.
	 */
	public static <T extends Model,K> Map<K, T> loadAndCreateKey(SqlDatabase db, Class<T> cls, GetBy1<K,T> indexer, GetBy1<T,K> creator, Collection<K> keyset) throws Exception
	{
		Map<K,T> ret = getIndexed(db, cls, indexer);
		for(K key:keyset)
		{
			if(!ret.containsKey(key))
			{
				try
				{
					T save = creator.getBy(key);
					db.insert(save);
					ret.put(key, save);
				}
				catch(Exception e)
				{
					LoggingTools.tryLogFormat(LOG, LogLevel.FATAL, "Fatal exception while saving model `%s` with key `%s`", cls.getName(), key);
					Mirror.propagateAnyway(e);
				}
			}
		}
		return ret;
	}
	
	/**
	 * Uses the distinct locale values of SEARCH_LOCALES, so the language table holds every code a
	 * file can be given, even codes that no file has.
	 */
	protected static Map<String, Language> getLanguages(SqlDatabase db) throws Exception
	{
		Set<String> locales = new HashSet<>();
		for(Map.Entry<Pattern, String> l:SEARCH_LOCALES)
		{
			locales.add(l.getValue());
		}
		
		return loadAndCreateKey(db, Language.class, (l)->l.language, (lang)->new Language(lang), locales);
	}
	
	protected static Map<String, Package> getPackages(SqlDatabase db, Collection<String> packages) throws Exception
	{
		return loadAndCreateKey(db, Package.class, (l)->l.package_name, Package::new, packages);
	}
	
	protected static Map<String, SourceFile> getFiles(SqlDatabase db, Collection<String> files) throws Exception
	{
		return loadAndCreateKey(db, SourceFile.class, (l)->l.file, SourceFile::new, files);
	}
	
	/**
	 * Renders one CSV row to a string by clearing the builder and letting SimpleCSVOutput write
	 * into it; the builder is reused between calls, so one instance can't serve two threads at
	 * once.
	 */
	protected static class CsvRender
	{
		protected StringBuilder sb = new StringBuilder();
		protected SimpleCSVOutput csv = new SimpleCSVOutput(sb);
		
		public String writeCsv(String... rows) throws IOException
		{
			sb.setLength(0);
			csv.putRow(rows);
			return sb.toString();
		}
	}
	
	/**
	 * One CsvRender per thread, so each parse worker that calls the CSV callback gets its own
	 * builder.
	 */
	protected static final ThreadLocal<CsvRender> CSV_RENDER =  new ThreadLocal<CsvRender>()
	{
		@Override
		protected CsvRender initialValue()
		{
			return new CsvRender();
		}
	};
	
	/**
	 * Writes a header row, then one row for each non-blank translation; rows are printed from the
	 * worker threads in whatever order they finish, and a row that fails is logged and skipped.
	 */
	protected void importTransaltionsToCsv(int concurrency) throws Exception
	{
		LoggingTools.tryLogFormat(LOG, LogLevel.INFO, "executing step `%s`",TranslationCollectorStages.import_translations_csv.name());
		
		try(PrintStream ps = new PrintStream("translations.csv");)
		{
			ps.println(CSV_RENDER.get().writeCsv("english","package","file","language","content"));
			importTransaltionsInto(concurrency, (en, pack, file, lang, tr)->
			{ 
				try
				{
					ps.print(CSV_RENDER.get().writeCsv(en, pack, file, lang, tr));
				}
				catch(IOException e)
				{
					LoggingTools.tryLogFormatException(LOG, LogLevel.WARNING, e, "Exception while writing record to CSV file: en: `%s`, pack: `%s`, file: `%s`, lang: `%s`, content: `%s` ", en, pack, file, lang, tr);
				}
			
			});
			ps.flush();
		}
	}
	
	/**
	 * Work unit for one translation file: the root package key, the trimmed path as listed in
	 * translation-lists, and the locale taken from that path.
	 */
	protected static class TranslationParseTask
	{
		public String pack;
		public String file;
		public String lang;
		
		public TranslationParseTask(String pack, String file, String lang)
		{
			this.pack = pack;
			this.file = file;
			this.lang = lang;
		}
		
		@Override
		public String toString()
		{
			return Mirror.usualToString(this);
		}
		
		/**
		 * Reads ./files/ plus the listed path and publishes each pair whose translation is not
		 * blank as (msgid, package, file, language, translation). Errors are logged and not
		 * thrown, so one bad file doesn't stop the batch.
		 */
		public TranslationParseTask execute(SimplePublish5<String, String, String, String, String> save)
		{
			try
			{
				Map<String, String> po = loadTranslationFile("./files/"+file);
				if(null != po)
				{
					for(Map.Entry<String, String> tr:po.entrySet())
					{
						String content = tr.getValue();
						if(StringTools.isNullOrTrimEmpty(content))
						{
							continue;
						}
						
						save.publish(tr.getKey(), pack, file, lang, content);
					}
				}
			}
			catch(Exception e)
			{
				LoggingTools.tryLogFormat(LOG, LogLevel.ERROR, "Exceltion while parsing translation file `%s`", this);
			}
			
			return this;
		}
	}
	
	/**
	 * Returns the locale of the first SEARCH_LOCALES pattern that matches the path, or null. The
	 * set is a HashSet, so when several patterns match, the winner depends on iteration order;
	 * e.g. `po/de_DE.po` matches both `de_de` and `de`, because the `_` before DE counts as the
	 * required non-alphanumeric char.
	 */
	public static final String determineFileLocale(String file)
	{
		for(Map.Entry<Pattern, String> locale:SEARCH_LOCALES)
		{
			if(locale.getKey().matcher(file).find())
			{
				return locale.getValue();
			}
		}
		
		return null;
	}
	
	/**
	 * Builds one task per distinct trimmed path across all packages, skips paths with no locale,
	 * then runs the tasks with the given concurrency, so save is called from several threads at
	 * once. A path listed under two root packages is parsed only once, for whichever root the
	 * HashMap yields first.
	 */
	protected void importTransaltionsInto(int concurrency, SimplePublish5<String, String, String, String, String> save) throws Exception
	{
		List<TranslationParseTask> tasks = new ArrayList<>();
		HashSet<String> usedFile = new HashSet<>();
		
		for(Map.Entry<String,DebPackage> dps:debPackages.entrySet())
		{
			LoggingTools.tryLogFormat(LOG, LogLevel.INFO, "importing package : `%s`",dps.getKey());
			DebPackage dp = dps.getValue();
			for(String file:dp.files.values())
			{
				String lang = determineFileLocale(file);
				
				if(null == lang)
				{
					continue;
				}
				file = file.trim();
				if(usedFile.add(file))
				{
					tasks.add(new TranslationParseTask(dps.getKey(), file, lang));
				}
			}
		}
		
		MultithreadingTools.processAllConcurrently(concurrency,tasks,(t)->t.execute(save));
	}
	
	/**
	 * Each call of get opens a new connection to a local MySQL server, with the database name,
	 * user and password taken from the MYSQL_DATABASE, MYSQL_USER and MYSQL_PASSWORD environment
	 * variables; an SQLException goes to Mirror.propagateAnyway.
	 */
	public static SqlDatabase openDatabase()
	{
		return new SqlDatabase
		(
			new ConnectionCreator()
			{
				@Override
				public Connection get()
				{
					try
					{
						return DriverManager.getConnection
						(
							"jdbc:mysql://127.0.0.1:3306/"+System.getenv("MYSQL_DATABASE")+"?useUnicode=true&characterEncoding=utf8&useSSL=false&useLegacyDatetimeCode=false&serverTimezone=UTC",
							System.getenv("MYSQL_USER"),
							System.getenv("MYSQL_PASSWORD")
						);
					}
					catch(SQLException e)
					{
						Mirror.propagateAnyway(e);
						return null;
					}
				}
			},
			new MysqlDialect()
		);
	}
	
	/**
	 * With erase set, drops all five tables first, then creates any missing tables and indexes.
	 * The composite translation indexes cover lookups by English text with package and/or
	 * language, and by package with language.
	 */
	protected static SqlDatabase openAndInitDatabase(boolean erase) throws Exception
	{
		SqlDatabase db = openDatabase();
		
		//TODO handle different databases
		if(erase)
			try(Connection conn = db.getConnection())
			{
				for(String s:new String[]{"english", "package", "language", "translation", "file"})
				{
					JDBC.execute(conn, "DROP TABLE IF EXISTS `"+s+"`");
				}
			}
		
		db.ensureTable(EnTranslation.class);
		db.ensureTable(SourceFile.class);
		db.ensureTable(Language.class);
		db.ensureTable(Package.class);
		db.ensureTable(Translation.class);

		try(Connection conn = db.getConnection();)
		{
			//TODO handle prefix or don't use index names
			
			List<TableIndex> indexes = new ArrayList<>();
			
			indexes.add(new TableIndex("english", "index_translation", "translation"));
			indexes.add(new TableIndex("translation", "index_content", "content"));
			
			indexes.add(new TableIndex("translation", "index_exact", "en_translation_id", "package_id", "lang_id"));
			indexes.add(new TableIndex("translation", "index_which_packages", "en_translation_id", "lang_id"));
			indexes.add(new TableIndex("translation", "index_which_languages", "en_translation_id", "package_id"));
			indexes.add(new TableIndex("translation", "index_which_translation", "package_id", "lang_id"));
			
			MysqlIndexTools.bulkEnsureIndexes(conn, indexes, true);
		}
		return db;
	}
	
	/**
	 * Shared state for the database import: language, package and file rows are loaded or created
	 * once up front, so importTranslationToDb only needs map lookups for their ids. One instance
	 * serves all worker threads.
	 */
	protected static class DatabaseImportContext
	{
		public TranslationCollector coll;
		public SqlDatabase db;
		
		public Map<String, Language> languages;
		public Map<String, Package> packages;
		public Map<String, SourceFile> files;
		
		public static DatabaseImportContext create(TranslationCollector coll, SqlDatabase db) throws Exception
		{
			DatabaseImportContext ret = new DatabaseImportContext();
			ret.coll = coll;
			ret.db = db;
			ret.loadFromDb();
			return ret;
		}
		
		public void loadFromDb() throws Exception
		{
			this.languages = getLanguages(this.db);
			// Packages are keyed by root name, the same key that TranslationParseTask carries as
			// pack.
			this.packages = getPackages(this.db, coll.debPackages.keySet());
			
			Set<String> fileList = new HashSet<>();
			for(DebPackage dp:coll.debPackages.values())
			{
				// Paths were trimmed when they were collected, so they match the trimmed paths
				// that the tasks publish.
				fileList.addAll(dp.files.values());
			}
			
			this.files = getFiles(this.db, fileList);
		}
		
		/**
		 * Stores one pair: finds or inserts the English row, then inserts a Translation that
		 * points at it. A key missing from the cached maps, e.g. a CSV row whose file is not in
		 * translation-lists, throws NullPointerException, which is logged like any other failure.
		 */
		public void importTranslationToDb(String en, String pack, String file, String lang, String tr)
		{
			// English texts of 500 chars or more are skipped without a log entry.
			if(en.length() < 500)
			try
			{
				// The lookup uses the utf8_bin column, so keys that differ only in case or accents
				// get separate rows. Workers look up and insert under one lock, so that the same
				// text gets one row.
				EnTranslation et;
				synchronized(this)
				{
					et = db.getInstance(EnTranslation.class, "translation", en);
					if(null == et)
					{
						et = new EnTranslation();
						et.translation = en;
						db.insert(et);
					}
				}
				
				// Translation rows are not deduplicated, so importing the same pair twice inserts
				// two rows.
				Translation t = new Translation();
				t.en_translation_id = et.id;
				t.file_id = files.get(file).id;
				t.package_id = packages.get(pack).id;
				t.lang_id = languages.get(lang).id;
				t.content = tr;
				
				db.insert(t);
			}
			catch(Exception e)
			{
				LoggingTools.tryLogFormatException(LOG, LogLevel.ERROR, e, "Exception while trying to store transaltion. English: `%s`, Package: `%s`, Language: `%s`, Translation: `%s`", en, pack, lang, tr);
			}
		}
	}
	
	/**
	 * Creates the context, dropping the tables when erase is set, before any parsing starts, then
	 * streams every pair into it from the worker threads.
	 */
	protected void importTranslationsDatabase(int concurrency, boolean erase) throws Exception
	{
		LoggingTools.tryLogFormat(LOG, LogLevel.INFO, "Executing step `%s`", TranslationCollectorStages.import_translations_db.name());
		
		DatabaseImportContext ctx = DatabaseImportContext.create(this, openAndInitDatabase(erase));
		importTransaltionsInto(concurrency, (en, pack, file, lang, tr)->ctx.importTranslationToDb(en, pack, file, lang, tr));
	}
	
	/**
	 * Declaration order is the run order: main collects the chosen stages into an EnumSet, which
	 * iterates in this order whatever order the arguments were given in.
	 */
	public enum TranslationCollectorStages
	{
		search_translation_packages("Creates or updates the file `translation-lists`"),
		download_packages("Downloads the found .deb pacakges into the folder `./debs/`"),
		unpack_packages("Unpacks the files in the `./debs/` folder into `./files/`"),
		import_translations_csv("Collects all translations and writes into file `translations.csv`"),
		import_translations_db("Collects all translations and inserts into a Mysql database");
		
		protected String description;
		
		TranslationCollectorStages(String description)
		{
			this.description = description;
		}
	}
	
	/**
	 * Integer option registered under the names `c` and `-concurrency`; main falls back to 100
	 * when it is absent.
	 */
	public static final CliEntry<Integer> CONCURRENCY = CliEntry.createFirstArgParserEntry(
		(e)->Integer.parseInt(e),
		"Number of worker threads when doing parallel operation",
		"c", "-concurrency"
	);
	
	/**
	 * Space-separated locale codes; the static block lowercases each one, also adds its part
	 * before `_` as a language-only code, and builds one path pattern per distinct result.
	 */
	protected static final String LOCALES =  "aa_DJ aa_ER aa_ET af_ZA ak_GH am_ET an_ES anp_IN ar_AE ar_BH ar_DZ ar_EG ar_IN ar_IQ ar_JO ar_KW ar_LB ar_LY ar_MA ar_OM ar_QA ar_SA ar_SD ar_SS ar_SY ar_TN ar_YE as_IN ast_ES ayc_PE az_AZ be_BY bem_ZM ber_DZ ber_MA bg_BG bhb_IN bho_IN bn_BD bn_IN bo_CN bo_IN br_FR br"
	+ "x_IN bs_BA byn_ER C ca_AD ca_ES ca_FR ca_IT ce_RU chr_US cmn_TW crh_UA cv_RU cy_GB csb_PL cs_CZ da_DK de_AT de_BE de_CH de_DE de_IT de_LI de_LU doi_IN dv_MV dz_BT el_CY el_GR en_AG en_AU en_BW en_CA en_DK en_GB en_HK en_IE en_IL en_IN en_NG en_NZ en_PH en_SG en_US en_ZA en"
	+ "_ZM en_ZW eo es_AR es_BO es_CL es_CO es_CR es_CU es_DO es_EC es_ES es_GT es_HN es_MX es_NI es_PA es_PE es_PR es_PY es_SV es_US es_UY es_VE et_EE eu_ES eu_FR fa_IR ff_SN fi_FI fil_PH fo_FO fr_BE fr_CA fr_CH fr_FR fr_LU fur_IT fy_DE fy_NL ga_IE gd_GB gez_ER gez_ET gl_E"
	+ "S gu_IN gv_GB hak_TW ha_NG he_IL hi_IN hne_IN hr_HR hsb_DE ht_HT hu_HU hy_AM ia_FR id_ID ig_NG ik_CA is_IS it_CH it_IT iu_CA ja_JP ka_GE kk_KZ kl_GL km_KH kn_IN kok_IN ko_KR ks_IN ku_TR kw_GB ky_KG lb_LU lg_UG li_BE lij_IT li_NL ln_CD lo_LA lt_LT lv_LV lzh_TW mag_IN mai_IN"
	+" mg_MG mhr_RU mi_NZ mk_MK ml_IN mni_IN mn_MN mr_IN ms_MY mt_MT my_MM nan_TW nb_NO nds_DE nds_NL ne_NP nhn_MX niu_NU niu_NZ nl_AW nl_BE nl_NL nn_NO nr_ZA nso_ZA oc_FR om_ET om_KE or_IN os_RU pa_IN pap_AW pap_CW pa_PK pl_PL ps_AF pt_BR pt_PT quz_PE raj_IN ro_RO ru_RU ru_U"
	+"A rw_RW sa_IN sat_IN sc_IT sd_IN se_NO sgs_LT shs_CA sid_ET si_LK sk_SK sl_SI so_DJ so_ET so_KE so_SO sq_AL sq_MK sr_ME sr_RS ss_ZA st_ZA sv_FI sv_SE sw_KE sw_TZ szl_PL ta_IN ta_LK tcy_IN te_IN tg_TJ th"
	+"e_NP th_TH ti_ER ti_ET tig_ER tk_TM tl_PH tn_ZA tr_CY tr_TR ts_ZA tt_RU ug_CN uk_UA unm_US ur_IN ur_PK uz_UZ ve_ZA vi_VN wa_BE wae_CH wal_ET wo_SN xh_ZA yi_US yo_NG yue_HK zh_CN zh_HK zh_SG zh_TW zu_ZA";
		
	//TODO find a way to handle those files too
	//ayc.po ber_DZ.po ber_MA.po brx.po de_ch.po fur.po lij.po mr_DZ.po my_MM en_US@piglatin.po en_US@urtd.po nb_NO@nynorsk.po nds_DE.po
	
	public static void printHelpAndExit()
	{
		System.out.println("Usage: TranslationCollector [options] stage...");
		System.out.println("       TranslationCollector csvToDb\tImports `translations.csv` into the Mysql database");
		System.out.println("Options:");
		System.out.println("  "+CONCURRENCY.getHelp());
		System.out.println("Stages, run in this order:");
		for(TranslationCollectorStages s:TranslationCollectorStages.values())
		{
			System.out.println("  "+s.name()+"\t"+s.description);
		}
		// Exit status 10 covers both an unknown stage name and an empty stage list.
		System.exit(10);
	}
	
	/**
	 * Sets up logging to stdout and ./log/, then either hands the remaining arguments to csvToDb
	 * or treats the words left after the concurrency option as stage names.
	 */
	public static void main(String... args) throws Exception
	{
		ElsaVelLoggingFacility.addStdOut();
		ElsaVelLoggingFacility.startLoggingIntoDirectory(new File("./log/"), "multilang-");
		
		if(args.length > 0 && "csvToDb".equals(args[0]))
		{
			csvToDb(Arrays.copyOfRange(args, 1, args.length));
			return;
		}
		
		List<String> words = CollectionTools.inlineArrayList(args);
		Integer c = CONCURRENCY.readFrom(words);
		int concurrency = null == c ? 100 : c;
		
		Set<TranslationCollectorStages> stages = EnumSet.noneOf(TranslationCollectorStages.class);
		try
		{
			for(String w:words)
			{
				// valueOf throws IllegalArgumentException for any unknown word, which leads to the
				// help text and exit.
				stages.add(TranslationCollectorStages.valueOf(w));
			}
		}
		catch(IllegalArgumentException e)
		{
			printHelpAndExit();
		}
		
		if(stages.isEmpty())
		{
			printHelpAndExit();
		}
		
		TranslationCollector tc = new TranslationCollector();
		
		for(TranslationCollectorStages stage:stages)
		{
			// The search stage only regenerates translation-lists, so it runs before that list is
			// read.
			if(TranslationCollectorStages.search_translation_packages == stage)
			{
				tc.searchPackages();
				continue;
			}
			
			// translation-lists is parsed once, by the first stage that needs it; since stages run
			// in enum order, this happens after a search stage and sees the new list.
			if(tc.debPackages.isEmpty())
			{
				tc.collectTranslationFiles();
			}
			
			switch(stage)
			{
				case download_packages:
					tc.downloadDebFiles(concurrency);
					break;
				case unpack_packages:
					tc.unpackFiles(concurrency);
					break;
				case import_translations_csv:
					tc.importTransaltionsToCsv(concurrency);
					break;
				case import_translations_db:
					// The command-line database stage always erases the existing tables; csvToDb
					// keeps them.
					tc.importTranslationsDatabase(concurrency, true);
			}
		}
		
		// Stops the watchdog pool; System.exit then ends the process even if other non-daemon
		// threads remain.
		EXEC.shutdown();
		System.exit(0);
	}

	protected static boolean isUsefulFile(String file)
	{
		return null != determineFileLocale(file);
	}
	
	/**
	 * Pattern-to-locale entries filled by the static block; this initializer runs first because
	 * static initializers run in textual order and this declaration comes before the block.
	 */
	protected static Set<Map.Entry<Pattern, String>> SEARCH_LOCALES = new HashSet<>();
	
	/**
	 * Regenerates translation-lists from apt-file: the .po matches overwrite the list and the .mo
	 * matches are appended, so the .po command must run first. Each line has the form `package:
	 * path`.
	 */
	protected void searchPackages() throws IOException, InterruptedException
	{
		//TODO handle .po files with no location in path
		ProcessTools.assertedProcessExitStatus("bash", "-c", "apt-file search .po | grep -P \"\\\\.po$\" > translation-lists");
		ProcessTools.assertedProcessExitStatus("bash", "-c", "apt-file search .mo | grep -P \"\\\\.mo$\" >> translation-lists");
	}
	
	/**
	 * Splits each line of translation-lists at the first `:` into package and path, and skips
	 * lines without one. A path with a locale goes under its root package's DebPackage, keyed by
	 * the full package name so downloadDebFiles can fetch that exact package.
	 */
	protected void collectTranslationFiles() throws IOException
	{
		LoggingTools.tryLogFormat(LOG, LogLevel.INFO, "Executing step `%s`",TranslationCollectorStages.search_translation_packages.name());
		
		IOTools.feedAllLine("translation-lists",(line) ->
		{
			String pkg = StringTools.getSubstringBeforeFirstString(line, ":", null);
			String file = StringTools.getSubstringAfterFirstString(line, ":", null);			
			
			if(null == pkg || null == file)
			{
				return;
			}
			
			if(isUsefulFile(file))
			{
				DebPackage p = getOrCreatePackage(debPackages, pkg);
				p.files.put(pkg, file.trim());
			}
		});
	}
	
	/**
	 * Root package name to its DebPackage; filled by collectTranslationFiles and read by the
	 * download, import and database-context code.
	 */
	protected Map<String, DebPackage> debPackages = new HashMap<>();
	
	static
	{
		// Keeps first-seen order and ignores duplicates; e.g. `de_DE` adds `de_de` here and `de`
		// in the second loop.
		List<String> locales = new ArrayList<>();
		for(String l:LOCALES.split(" "))
		{
			l = l.toLowerCase();
			if(!locales.contains(l))
			{
				locales.add(l);
			}
		}
		
		for(String l:LOCALES.split(" "))
		{
			// Codes without `_`, such as `eo`, give null here; the first loop already added them
			// in full.
			l = StringTools.getSubstringBeforeFirstString(l, "_", null);
			if(null != l)
			{
				l = l.toLowerCase();
				if(!locales.contains(l))
				{
					locales.add(l);
				}
			}
		}
		
		// Each pattern matches the code as a whole directory name, e.g.
		// `/usr/share/locale/de/LC_MESSAGES/x.mo` for `de`, or as a file name after a
		// non-alphanumeric char, e.g. `po/pt_BR.po` for `pt_br`, ignoring case.
		StringBuilder sb = new StringBuilder();
		for(String l:locales)
		{
			sb.setLength(0);
			
			sb.append("(");
			
			//lang folder
			sb.append("(/"+l+"/)");
			sb.append("|");
			//lang as the file name before the extension
			sb.append("([^0-9a-zA-Z]"+l+"\\.(po|mo)$)");
			
			sb.append(")");
			
			SEARCH_LOCALES.add(new KeyVal<>(Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE), l));
		}
	}
	
	/**
	 * Downloads into ./debs every full package name that owns a useful file, skipping names that
	 * already have a .deb there, judged by the file name part before the first `_`:
	 * `foo_1.0_all.deb` counts as package `foo`. Each failure is logged, and the other packages
	 * continue.
	 */
	protected void downloadDebFiles(int concurrency) throws IOException, InterruptedException
	{
		LoggingTools.tryLogFormat(LOG, LogLevel.INFO, "Executing step `%s`", TranslationCollectorStages.download_packages.name());
		
		Set<String> ps = new HashSet<>();
		
		for(Map.Entry<String, DebPackage> pe:debPackages.entrySet())
		{
			ps.addAll(pe.getValue().files.keySet());
		}
				
		File dir = new File("./debs");
		dir.mkdirs();
		
		Set<String> downloadedPackages = new HashSet<>();
		for(String f:dir.list())
		{
			downloadedPackages.add(StringTools.getSubstringBeforeFirstString(f, "_"));
		}
		
		ps.removeAll(downloadedPackages);
		
		MultithreadingTools.processAllConcurrently(concurrency,ps,(p)->
		{
			try
			{
				LoggingTools.tryLogFormat(LOG, LogLevel.INFO, "Downloading debinan package: `%s`", p);
				// The package name is passed as $1 so it stays a single argument to apt-get; the
				// exit status is ignored.
				ProcessTools.processExitStatus("bash","-c","cd debs;apt-get download -y \"$1\"", "bash", p);
			}
			catch(Exception e)
			{
				LoggingTools.tryLogFormatException(LOG, LogLevel.ERROR, e, "Exception while downloading debian package `%s` ", p);
			}
			
			return null;
		});
	}
	
	/**
	 * Loads translations.csv into MySQL without erasing tables, using five threads.
	 * translation-lists is read first because the context creates package and file rows from it.
	 * The method returns once the threads have started; as non-daemon threads they keep the JVM
	 * alive until the CSV runs out.
	 */
	public static void csvToDb(String... args) throws Exception
	{
		boolean erase = false;
		int concurrency = 5;

		TranslationCollector tc = new TranslationCollector();
		
		SillyCSVFormatReader csv = new SillyCSVFormatReader(new File("./translations.csv").toURI().toURL(), '"',',', Charset.forName("UTF-8"), Mirror.emptyStringArray);
		csv.init();
		csv.readHeaders();
		
		tc.collectTranslationFiles();
		
		DatabaseImportContext ctx = DatabaseImportContext.create(tc, openAndInitDatabase(erase));
		
		for(int i=0;i<concurrency;i++)
		{
			new Thread()
			{
				@Override
				public void run()
				{
					while(true)
					{
						Map<String, String> row = null;
						// All five threads share the reader, so each row is taken under its lock,
						// while the import itself runs outside the lock.
						synchronized(csv)
						{
							row = csv.getRow();
						}
						
						// A null row marks the end of input and ends this thread.
						if(null == row)
						{
							return;
						}
						
						try
						{
							ctx.importTranslationToDb
							(
								row.get("english"),
								row.get("package"),
								row.get("file"),
								row.get("language"),
								row.get("content")
							);
						}
						catch(Exception e)
						{
							LoggingTools.tryLogFormatException(LOG, LogLevel.ERROR, e, "Exception while getting data from row `%s`. ", row);
						}
					}
				}
			}.start();
		}
	}
}
