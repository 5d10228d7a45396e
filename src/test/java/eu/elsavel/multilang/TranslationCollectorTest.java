/*
 * Tests the collector's command-line stages by running its main in a child JVM, each test in its
 * own folder under target/collector-tests, and tests its parsing helpers directly. fixture builds
 * a package list with a German .po and a French .mo, compiled with msgfmt, so that the import
 * stages have files to read. STORED holds the sorted rows the database must contain after an
 * import, and storedRows reads them back through the same openDatabase that the collector uses.
 * The database tests therefore share one database, and each expects its run to leave exactly its
 * own rows.
 */
package eu.elsavel.multilang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import eu.elsavel.database.DbQueryResultTable;
import eu.elsavel.database.JDBC;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class TranslationCollectorTest
{
	protected static final String DE_PO = "/usr/share/locale/de/LC_MESSAGES/demo.po";
	protected static final String FR_MO = "/usr/share/locale/fr/LC_MESSAGES/demo.mo";
	
	protected static File folder(String name) throws Exception
	{
		File dir = new File("target/collector-tests/"+name);
		// Removes files left by an earlier run; waitFor makes sure the removal ends before mkdirs
		// recreates the folder.
		new ProcessBuilder("rm", "-rf", dir.getPath()).start().waitFor();
		dir.mkdirs();
		return dir;
	}
	
	/**
	 * Runs the collector's main in a child JVM, since main ends in System.exit.
	 */
	protected static int run(File dir, String... args) throws Exception
	{
		// The child JVM gets the test classpath so that it finds TranslationCollector and its
		// libraries.
		List<String> cmd = new ArrayList<>(Arrays.asList("java", "-cp", System.getProperty("java.class.path"), TranslationCollector.class.getName()));
		cmd.addAll(Arrays.asList(args));
		// Running inside dir resolves the relative files (translation-lists, files/, debs,
		// translations.csv) there. Output and errors go together into out.txt, and the child's
		// exit code is returned.
		return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start().waitFor();
	}
	
	protected static String read(File dir, String file) throws Exception
	{
		return new String(Files.readAllBytes(new File(dir, file).toPath()), StandardCharsets.UTF_8);
	}
	
	protected static void write(File f, String text) throws Exception
	{
		// Creates the parent folders so that deep paths such as
		// files/usr/share/locale/de/LC_MESSAGES/demo.po can be written.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
	
	/**
	 * A package list and unpacked files: a German .po in demo-l10n-de and a French .mo in demo.
	 */
	protected static File fixture(String name) throws Exception
	{
		File dir = folder(name);
		// Each list line is "package: path". The German file is listed under demo-l10n-de but is
		// expected under package demo, because the root package drops that suffix.
		write(new File(dir, "translation-lists"), "demo-l10n-de: "+DE_PO+"\ndemo: "+FR_MO+"\n");
		write(new File(dir, "files"+DE_PO), "msgid \"Hello\"\nmsgstr \"Hallo\"\n\nmsgid \"Bye\"\nmsgstr \"Tschüss\"\n");
		write(new File(dir, "fr.po"), "msgid \"\"\nmsgstr \"Content-Type: text/plain; charset=UTF-8\\n\"\n\nmsgid \"Hello\"\nmsgstr \"Bonjour\"\n");
		new File(dir, "files"+FR_MO).getParentFile().mkdirs();
		// Needs msgfmt on the PATH; the .mo it writes is the only French input.
		assertEquals(0, new ProcessBuilder("msgfmt", "-o", "files"+FR_MO, "fr.po").directory(dir).start().waitFor());
		return dir;
	}
	
	protected static List<String> storedRows() throws Exception
	{
		try(Connection conn = TranslationCollector.openDatabase().getConnection())
		{
			// The joins turn ids back into text, and the column order matches the lines of STORED.
			DbQueryResultTable t = JDBC.getAsDataTablePrepared(conn, "SELECT en.translation, p.package_name, l.language, t.content, f.file FROM translation t JOIN english en ON en.id = t.en_translation_id JOIN package p ON p.id = t.package_id JOIN language l ON l.id = t.lang_id JOIN file f ON f.id = t.file_id");
			List<String> ret = new ArrayList<>();
			for(Object[] row:t.rows)
			{
				// Copying into a String[] needs every selected value to be a String.
				ret.add(String.join(",", Arrays.copyOf(row, row.length, String[].class)));
			}
			// Sorting makes the comparison independent of the order in which workers inserted the
			// rows.
			Collections.sort(ret);
			return ret;
		}
	}
	
	protected static final List<String> STORED = Arrays.asList
	(
		"Bye,demo,de,Tschüss,"+DE_PO,
		"Hello,demo,de,Hallo,"+DE_PO,
		"Hello,demo,fr,Bonjour,"+FR_MO
	);
	
	/**
	 * Both no arguments and an unknown stage name, even after a valid -c 2, end with exit code 10
	 * and the help text.
	 */
	@Test
	public void helpExitsWithTen() throws Exception
	{
		File dir = folder("help");
		assertEquals(10, run(dir));
		assertTrue(read(dir, "out.txt").contains("csvToDb"));
		assertTrue(read(dir, "out.txt").contains("--concurrency"));
		assertTrue(read(dir, "out.txt").contains("import_translations_db\tCollects all translations"));
		assertEquals(10, run(dir, "-c", "2", "no_such_stage"));
	}
	
	@Test
	public void searchWritesTranslationList() throws Exception
	{
		File dir = folder("search");
		assertEquals(0, run(dir, "search_translation_packages"));
		String list = read(dir, "translation-lists");
		assertTrue(list.contains("hello: /usr/share/locale/de/LC_MESSAGES/hello.mo\n"));
		for(String line:list.split("\n"))
		{
			// Every line of the written list must have the form "package: path" ending in .po or
			// .mo.
			assertTrue(line, line.matches("[^:]+: .+\\.(po|mo)"));
		}
	}
	
	@Test
	public void downloadsAndUnpacksPackage() throws Exception
	{
		File dir = folder("download");
		write(new File(dir, "translation-lists"), "hello: /usr/share/locale/de/LC_MESSAGES/hello.mo\n");
		// Expects the .deb in debs and the .mo extracted under files, using two workers.
		assertEquals(0, run(dir, "--concurrency", "2", "unpack_packages", "download_packages"));
		assertTrue(new File(dir, "debs").list()[0].matches("hello_.*\\.deb"));
		assertTrue(new File(dir, "files/usr/share/locale/de/LC_MESSAGES/hello.mo").isFile());
	}
	
	@Test
	public void importsTranslationsIntoCsv() throws Exception
	{
		File dir = fixture("csv");
		assertEquals(0, run(dir, "import_translations_csv"));
		List<String> lines = new ArrayList<>(Arrays.asList(read(dir, "translations.csv").split("\r?\n")));
		// The first line is the header, removed before sorting; note that its column order differs
		// from the order of storedRows.
		assertEquals("english,package,file,language,content", lines.remove(0));
		Collections.sort(lines);
		assertEquals(Arrays.asList("", "Bye,demo,"+DE_PO+",de,Tschüss", "Hello,demo,"+DE_PO+",de,Hallo", "Hello,demo,"+FR_MO+",fr,Bonjour"), lines);
	}
	
	@Test
	public void importsTranslationsIntoDatabase() throws Exception
	{
		File dir = fixture("db");
		assertEquals(0, run(dir, "import_translations_db"));
		assertEquals(STORED, storedRows());
		try(Connection conn = TranslationCollector.openDatabase().getConnection())
		{
			// Three translations share two English rows, because de and fr both translate Hello.
			assertEquals(3, JDBC.getInt(conn, "SELECT count(*) FROM translation"));
			assertEquals(2, JDBC.getInt(conn, "SELECT count(*) FROM english"));
		}
		// Workers that meet the same English text at once share one english row.
		String list = "";
		// Twenty languages each translate Hello in package demo, and the list is replaced, so the
		// second run sees only these files. Expecting 20 translations, not 23, and 1 English row,
		// with Bye gone, means that an import starts from emptied tables.
		for(String lang:"es it nl pl pt ru sv fi da cs hu ja ko tr uk el ro ca sk sl".split(" "))
		{
			String po = "/usr/share/locale/"+lang+"/LC_MESSAGES/demo.po";
			list += "demo: "+po+"\n";
			write(new File(dir, "files"+po), "msgid \"Hello\"\nmsgstr \"Hello "+lang+"\"\n");
		}
		write(new File(dir, "translation-lists"), list);
		assertEquals(0, run(dir, "import_translations_db"));
		try(Connection conn = TranslationCollector.openDatabase().getConnection())
		{
			assertEquals(20, JDBC.getInt(conn, "SELECT count(*) FROM translation"));
			assertEquals(1, JDBC.getInt(conn, "SELECT count(*) FROM english"));
		}
	}
	
	@Test
	public void loadsCsvIntoDatabase() throws Exception
	{
		File dir = fixture("csvToDb");
		assertEquals(0, run(dir, "import_translations_csv"));
		// Prepares the database in the test JVM before csvToDb loads the translations.csv written
		// by the previous stage.
		TranslationCollector.openAndInitDatabase(true);
		assertEquals(0, run(dir, "csvToDb"));
		assertEquals(STORED, storedRows());
	}
	
	@Test
	public void loadPoKeepsTranslatedEntries() throws Exception
	{
		// The header entry with an empty msgid, the untranslated entry with an empty msgstr and
		// the last entry without a trailing newline test the parsing edge cases. The multi-line
		// strings are joined, so the result has two entries.
		String po = "msgid \"\"\nmsgstr \"\"\n\"Content-Type: text/plain\\n\"\n\n"
			+ "#: a.c:1\nmsgid \"\"\n\"Two \"\n\"lines\"\nmsgstr \"Zwei \"\n\"Zeilen\"\n\n"
			+ "msgid \"Untranslated\"\nmsgstr \"\"\n\n"
			+ "msgid \"Last\"\nmsgstr \"Letzte\"";
		Map<String, String> expected = new HashMap<>();
		expected.put("Two lines", "Zwei Zeilen");
		expected.put("Last", "Letzte");
		assertEquals(expected, TranslationCollector.loadPo(new ByteArrayInputStream(po.getBytes(StandardCharsets.UTF_8))));
	}
	
	@Test
	public void rootPackageDropsTranslationSuffix()
	{
		// The -l10n- and -i18n- suffixes, together with their language part, are dropped, and a
		// name without a suffix stays as it is.
		assertEquals("firefox-esr", TranslationCollector.getRootPackage("firefox-esr-l10n-de"));
		assertEquals("kde", TranslationCollector.getRootPackage("kde-i18n-fr"));
		assertEquals("sed", TranslationCollector.getRootPackage("sed"));
	}
	
	@Test
	public void fileLocaleFromFolderOrFileName()
	{
		// The locale comes from the folder before LC_MESSAGES, lower-cased, or else from the file
		// name; messages.po gives null.
		assertEquals("pt_br", TranslationCollector.determineFileLocale("/usr/share/locale/pt_BR/LC_MESSAGES/x.mo"));
		assertEquals("fr", TranslationCollector.determineFileLocale("/usr/share/app/po/fr.po"));
		assertNull(TranslationCollector.determineFileLocale("/usr/share/app/messages.po"));
	}
}
