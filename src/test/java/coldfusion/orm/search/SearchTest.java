/*
 * Runs indexing and searching end to end. setUp saves one Author and three Books through
 * Hibernate, then calls onCommit so they are indexed before each test. Searches go through
 * SearchQueryHelper, which builds a SearchLuceneTask and executes it for one entity. Results are
 * read from the "DATA" list of per-hit maps holding entity, score and context. The public
 * ORMSearchService calls are only tested for refusal by the edition check. Other tests call
 * ORMSearchManager, tasks and workspaces directly.
 */
package coldfusion.orm.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import coldfusion.orm.PersistentTemplateProxy;
import coldfusion.orm.search.Task.AddLuceneTask;
import coldfusion.orm.search.Task.PurgeLuceneTask;
import coldfusion.orm.search.Task.SearchLuceneTask;
import coldfusion.orm.search.Task.SearchQueryHelper;
import coldfusion.orm.search.core.EntityWorkSpace;
import coldfusion.orm.search.lucene.DocumentBuilder;
import coldfusion.runtime.ApplicationScope;
import coldfusion.server.ORMSearchService;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class SearchTest {

	private PersistentTemplateProxy javaBook;

	@Before
	public void setUp() throws Exception {
		TestHost.start("true");
		// The author is saved first so the Book can refer to it, and it ends up indexed under
		// author.name.
		PersistentTemplateProxy author = TestHost.save("Author", "name", "Ada");
		// The second Book is published at a larger millisecond value than Java Puzzlers, so
		// sorting on published puts Puzzlers first. javaBook is kept for the add-task test.
		javaBook = TestHost.save("Book", "title", "Java in Action", "summary", "A practical guide", "isbn", "isbn-1",
				"note", "first print", "price", 12.5, "pages", 400, "published", new Date(2000000000000L), "author", author);
		TestHost.save("Book", "title", "Hibernate in Action", "isbn", "isbn-2", "price", 8.0, "pages", 200);
		TestHost.save("Book", "title", "Java Puzzlers", "isbn", "isbn-3", "price", 5.0, "pages", 150, "published", new Date(1000000000000L));
		// This plays the host's commit hook, which moves the saved entities into the index.
		TestHost.service.onCommit();
	}

	@After
	public void tearDown() {
		TestHost.stop();
	}

	/**
	 * The keys and values alternate. The map is a raw Map because SearchQueryHelper takes one.
	 */
	private static Map options(Object... keyValues) {
		Map<String, Object> options = new HashMap<String, Object>();
		for (int i = 0; i < keyValues.length; i += 2) {
			options.put((String) keyValues[i], keyValues[i + 1]);
		}
		return options;
	}

	/**
	 * Returning the task, not just its data, lets tests read getResult's totals and call
	 * getOfflineResult.
	 */
	private static SearchLuceneTask execute(String entityName, String query, Object fieldNames, Map options) {
		SearchLuceneTask task = SearchQueryHelper.createSearchTask(entityName, query, fieldNames, options);
		SearchQueryHelper.executeSearchTask(entityName, task);
		return task;
	}

	private static List<Map> search(String entityName, String query, Object fieldNames, Map options) {
		return (List<Map>) execute(entityName, query, fieldNames, options).getResult().get("DATA");
	}

	private static List<Object> titles(List<Map> data) {
		List<Object> titles = new ArrayList<Object>();
		for (Map record : data) {
			titles.add(((PersistentTemplateProxy) record.get("entity")).getProperty("title"));
		}
		return titles;
	}

	/**
	 * Any RuntimeException passes if its message contains the fragment. The actual message is used
	 * as the assertion text.
	 */
	private static void assertRefused(String message, ThrowingRunnable call) {
		String refusal = assertThrows(RuntimeException.class, call).getMessage();
		assertTrue(refusal, refusal.contains(message));
	}

	@Test
	public void publicCallsAreRefusedByTheEditionCheck() {
		ORMSearchService service = TestHost.service;
		assertRefused("edition", service::ORMIndex);
		assertRefused("edition", () -> service.ORMIndex("Book"));
		assertRefused("edition", service::ORMIndexPurge);
		assertRefused("edition", () -> service.ORMIndexPurge("Book"));
		assertRefused("edition", () -> service.ORMSearch("title:java", "Book"));
		assertRefused("edition", () -> service.ORMSearchOffline("title:java", "Book", List.of("title")));
		// Argument checks come before the edition check: a null entity name fails with its own
		// message.
		assertRefused("must not be null", () -> service.ORMSearch("title:java", null, null, options()));
		// Offline field names given as a String, not a List, are refused.
		assertRefused("must be given as an array", () -> service.ORMSearchOffline("title:java", "Book", "title"));
	}

	/**
	 * The TermQuery on author.name finds "ada" for the saved "Ada", so the relation's value is
	 * indexed lower-cased. _ORMIndexPurge goes to the manager directly, not through the refused
	 * service call.
	 */
	@Test
	public void purgeEmptiesAnIndexAndAddTaskFillsIt() throws Exception {
		assertEquals(1, TestHost.count("Book", "author.name", "ada"));
		ORMSearchManager.getInstance()._ORMIndexPurge("Book");
		assertEquals(0, TestHost.count("Book", null, null));

		EntityWorkSpace workSpace = ORMSearchManager.getCurrentSearchFactory().getEntityWorkSpace("Book");
		// This reader is taken before the add. After flushWriter its reference count is 0, which
		// shows the workspace released it when it refreshed.
		IndexReader emptyReader = workSpace.getIndexReader();
		new AddLuceneTask("Book", new DocumentBuilder("Book", javaBook)).performTask(workSpace);
		workSpace.flushWriter();
		assertEquals(1, TestHost.count("Book", "title", "java"));
		assertEquals(0, emptyReader.getRefCount());

		EntityWorkSpace slots = ORMSearchManager.getCurrentSearchFactory().getEntityWorkSpace("Slot");
		// Shelf and place are "Row-1"/"23" here and "Row-12"/"3" below. Joined without a
		// separator, both would give "Row-123". Yet purging the second slot leaves only the first,
		// so the two values stay apart.
		new AddLuceneTask("Slot", new DocumentBuilder("Slot", TestHost.entity("Slot", "shelf", "Row-1", "place", "23", "name", "one"))).performTask(slots);
		DocumentBuilder other = new DocumentBuilder("Slot", TestHost.entity("Slot", "shelf", "Row-12", "place", "3", "name", "two"));
		new AddLuceneTask("Slot", other).performTask(slots);
		new PurgeLuceneTask("Slot", other).performTask(slots);
		assertEquals(1, TestHost.count("Slot", null, null));
		assertEquals(1, TestHost.count("Slot", "name", "one"));
		// Bad was never registered, so purging it throws instead of doing nothing.
		assertThrows(EntityNotIndexableException.class, () -> ORMSearchManager.getInstance()._ORMIndexPurge("Bad"));
	}

	@Test
	public void searchReturnsLoadedEntitiesWithScoreAndContext() {
		// Both Java titles match. The highlight markers wrap the matched word, giving "[Java]" at
		// the start of the first title fragment.
		List<Map> data = search("Book", "title:java", null, options("contextHighlightBegin", "[", "contextHighlightEnd", "]"));
		assertEquals(2, data.size());
		assertTrue(titles(data).contains("Java in Action"));
		assertTrue((Float) data.get(0).get("score") > 0);
		String[] context = (String[]) ((Map) data.get(0).get("context")).get("title");
		assertTrue(context[0], context[0].startsWith("[Java]"));
	}

	@Test
	public void fieldListSearchesPhrasesAndWildcards() {
		// The unfielded query runs over title and abstract. Hibernate in Action, which shares two
		// of the three words, is not returned. A single String also works as the field list, and
		// jav* matches both Java titles.
		assertEquals(List.of("Java in Action"), titles(search("Book", "java in action", List.of("title", "abstract"), options())));
		assertEquals(2, search("Book", "jav*", "title", options()).size());
		// isbn is not tokenized, so "isbn-1" is matched as one whole term.
		assertEquals(1, search("Book", "isbn:isbn-1", null, options()).size());
	}

	@Test
	public void numericRangesMatchByValueAndSortOrdersHits() {
		// The prices 5.0 and 8.0 fall in the inclusive [5 TO 10], and 12.5 does not. Sorting on
		// price puts 5.0 first.
		assertEquals(List.of("Java Puzzlers", "Hibernate in Action"), titles(search("Book", "price:[5 TO 10]", null, options("sort", "price"))));
		// The curly braces exclude both ends: 150 and 400 drop out, leaving 200.
		assertEquals(List.of("Hibernate in Action"), titles(search("Book", "pages:{150 TO 400}", null, options())));
		assertEquals(List.of("Java in Action"), titles(search("Book", "pages:[300 TO *]", null, options())));
		// isbn compares as text: isbn-2 and isbn-3 sort at or after isbn-2.
		assertEquals(2, search("Book", "isbn:[isbn-2 TO *]", null, options()).size());
		// The sorted prices are 5, 8 and 12.5. An offSet of 1 with maxResults of 1 returns the
		// second hit, 8.0. MaxTotalCount still counts all 3 matches.
		Map page = execute("Book", "price:[0 TO 100]", null, options("sort", "price", "offSet", 1, "maxResults", 1)).getResult();
		assertEquals(3, page.get("MaxTotalCount"));
		assertEquals(List.of("Hibernate in Action"), titles((List<Map>) page.get("DATA")));
		// Without sort, Java Puzzlers, which matches both clauses, ranks first. Sorting on isbn
		// puts isbn-1 before isbn-3.
		assertEquals(List.of("Java Puzzlers", "Java in Action"), titles(search("Book", "title:java OR title:puzzlers", null, options())));
		assertEquals(List.of("Java in Action", "Java Puzzlers"), titles(search("Book", "title:java OR title:puzzlers", null, options("sort", "isbn"))));
		assertEquals(List.of("Java Puzzlers", "Java in Action"), titles(search("Book", "title:java", null, options("sort", "published"))));
	}

	@Test
	public void offlineResultHoldsStoredValues() {
		SearchLuceneTask task = execute("Book", "isbn:isbn-1", null, options());
		// Offline results hold stored values as strings (the price 12.5 comes back as "12.5"), not
		// loaded entities. Abstract is not stored, so asking for it is refused.
		Map record = ((List<Map>) task.getOfflineResult(List.of("title", "note", "price")).get("DATA")).get(0);
		assertEquals(Map.of("title", "Java in Action", "note", "first print", "price", "12.5"), new HashMap((Map) record.get("entity")));
		assertRefused("not stored", () -> task.getOfflineResult(List.of("abstract")));
	}

	@Test
	public void invalidFieldsAndQueriesAreRefused() {
		// Searching a field that is stored but not indexable, sorting on a tokenized field, and a
		// query that cannot be parsed are all refused. Each message names the field or query.
		assertRefused("note is not indexable", () -> search("Book", "first", "note", options()));
		assertRefused("title cannot be sorted", () -> search("Book", "title:java", null, options("sort", "title")));
		assertRefused("The search query title:( could not be parsed", () -> search("Book", "title:(", null, options()));
	}

	/**
	 * getIndexHierarchy("Item") lists Item before EBook. Each entity is searched on its own index,
	 * giving one lamp from each in that order.
	 */
	@Test
	public void searchOnParentEntityCoversItsSubEntity() {
		TestHost.save("Item", "name", "Lamp");
		TestHost.save("EBook", "name", "Lamp manual", "format", "pdf");
		TestHost.service.onCommit();
		List<String> found = new ArrayList<String>();
		for (String entityName : ORMSearchManager.getCurrentSearchFactory().getIndexHierarchy("Item")) {
			for (Map record : search(entityName, "name:lamp", null, options())) {
				found.add(((PersistentTemplateProxy) record.get("entity")).getName());
			}
		}
		assertEquals(List.of("model.Item", "model.EBook"), found);
	}

	@Test
	public void removeSearchFactoryReleasesIndexesAndGivesAFreshFactory() throws Exception {
		ORMSearchFactory factory = ORMSearchManager.getCurrentSearchFactory();
		// Opening the writer takes Lucene's write lock on the Book index. A second IndexWriter on
		// the same folder can be opened at the end only if removeSearchFactory closed that writer.
		factory.getEntityWorkSpace("Book").getIndexWriter();
		TestHost.service.removeSearchFactory(new ApplicationScope(TestHost.APP));
		assertNotSame(factory, ORMSearchManager.getCurrentSearchFactory());
		assertFalse(ORMSearchManager.isEntityIndexable("Book"));
		// The old factory's settings still give the folder that its Book index lives in.
		File bookIndex = new File(factory.getSearchSettings().getIndexBaseDir(), "Book");
		new IndexWriter(FSDirectory.open(Paths.get(bookIndex.getPath())), new IndexWriterConfig()).close();
	}
}
