/*
 * Checks how the search settings built from an application's ORM settings resolve auto-indexing,
 * the language and the index folder. Each test runs between TestHost.start and TestHost.stop, so
 * it gets a new temporary server root, and folders made under it do not carry over to the next
 * test.
 */
package coldfusion.orm.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import coldfusion.orm.search.ORMSearchSettings.IndexDirectoryConfigurationException;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.server.ServiceFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ORMSearchSettingsTest {

	@Before
	public void setUp() throws Exception {
		TestHost.start("true");
	}

	@After
	public void tearDown() {
		TestHost.stop();
	}

	/**
	 * Arguments alternate key and value, which become the "search" map inside the ORM settings
	 * map. An odd count fails at i + 1.
	 */
	private ORMSearchSettings settings(Object... searchSettings) {
		Map<String, Object> search = new HashMap<String, Object>();
		for (int i = 0; i < searchSettings.length; i += 2) {
			search.put((String) searchSettings[i], searchSettings[i + 1]);
		}
		Map<String, Object> ormSettings = new HashMap<String, Object>();
		ormSettings.put("search", search);
		return (ORMSearchSettings) TestHost.service.getSearchSettings(ormSettings);
	}

	/**
	 * With no keys, auto-indexing is off, the language is english and the folder is
	 * <root>/ormindex/shop. The folder already exists after the call, so building the settings
	 * creates it.
	 */
	@Test
	public void defaultsAreNoAutoIndexEnglishAndTheServerRootIndexFolder() {
		ORMSearchSettings settings = settings();
		assertFalse(TestHost.service.isAutoIndex(settings));
		assertEquals("english", TestHost.service.getLanguage(settings));
		File expected = new File(TestHost.rootDir, "ormindex" + File.separator + TestHost.APP);
		assertEquals(expected, settings.getIndexBaseDir());
		assertTrue(expected.isDirectory());
		assertEquals("german", settings("language", "german").getLanguage());
	}

	/**
	 * "YES" and Boolean.TRUE switch auto-indexing on, but "1" does not.
	 */
	@Test
	public void onlyYesOrTrueTurnAutoIndexOn() {
		assertTrue(settings("autoindex", "YES").isAutoIndex());
		assertTrue(settings("autoindex", Boolean.TRUE).isAutoIndex());
		assertFalse(settings("autoindex", "1").isAutoIndex());
	}

	/**
	 * A relative indexdir resolves against the application folder, and an absolute one is kept as
	 * it is. With no indexdir, the server index folder plus the application name is used. A path
	 * naming an existing file is refused.
	 */
	@Test
	public void indexFolderIsResolvedInItsOrder() throws Exception {
		assertEquals(new File(TestHost.appDir, "idx"), settings("indexdir", "idx").getIndexBaseDir());
		String absolute = new File(TestHost.rootDir, "abs").getAbsolutePath();
		assertEquals(new File(absolute), settings("indexdir", absolute).getIndexBaseDir());

		String serverIndexDir = new File(TestHost.rootDir, "server").getPath();
		// TestHost.start gave an empty second argument, which led to the <root>/ormindex default
		// above. Here it names a server folder instead.
		ServiceFactory.setRuntimeService(new RuntimeServiceImpl(TestHost.rootDir.getPath(), serverIndexDir));
		assertEquals(new File(serverIndexDir, TestHost.APP), settings().getIndexBaseDir());

		File file = new File(TestHost.rootDir, "file");
		// The folder is new, so createNewFile must return true.
		assertTrue(file.createNewFile());
		try {
			settings("indexdir", file.getAbsolutePath());
			fail();
		} catch (IndexDirectoryConfigurationException e) {
			assertTrue(e.getMessage().contains("not a directory"));
		}
	}
}
