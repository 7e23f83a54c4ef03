/*
 * Checks when auto-indexed changes reach the index. Inserts, updates and deletes appear only after
 * onCommit. A rollback, or a page ending with an ordinary error, drops the queued work, while an
 * AbortException still writes it. A flush commits only when no transaction tag is current. With
 * auto-indexing off, nothing is queued.
 */
package coldfusion.orm.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import coldfusion.orm.PersistentTemplateProxy;
import coldfusion.runtime.AbortException;
import coldfusion.tagext.sql.TransactionTag;

import org.hibernate.Session;
import org.junit.After;
import org.junit.Test;

public class AutoIndexTest {

	@After
	public void tearDown() {
		// The current transaction tag is cleared so that one set by a test cannot affect the next
		// test.
		TransactionTag.setCurrent(null);
		TestHost.stop();
	}

	@Test
	public void insertUpdateAndDeleteReachTheIndexOnCommit() throws Exception {
		TestHost.start("true");
		PersistentTemplateProxy book = TestHost.save("Book", "title", "Java in Action");
		TestHost.service.onCommit();
		// The lowercase term "java" matches "Java in Action" only because the title is tokenized
		// into lowercase terms.
		assertEquals(1, TestHost.count("Book", "title", "java"));

		Session session = TestHost.session();
		session.beginTransaction();
		book.put("title", "Solr in Action");
		session.getTransaction().commit();
		TestHost.service.onCommit();
		// A count of zero for the old title shows that the update purged the old document before
		// adding the new one.
		assertEquals(0, TestHost.count("Book", "title", "java"));
		assertEquals(1, TestHost.count("Book", "title", "solr"));

		session.beginTransaction();
		session.delete("Book", book);
		session.getTransaction().commit();
		TestHost.service.onCommit();
		// A null field and term count every document in the index.
		assertEquals(0, TestHost.count("Book", null, null));
	}

	@Test
	public void rollbackAndPageErrorDropQueuedWork() throws Exception {
		TestHost.start("true");
		TestHost.save("Book", "title", "Dropped");
		TestHost.service.onRollBack();
		// This onCommit finds nothing, because the rollback already dropped the queued work.
		TestHost.service.onCommit();
		TestHost.save("Book", "title", "Failed");
		TestHost.service.onPageRequestEnd(new RuntimeException());
		TestHost.service.onCommit();
		assertEquals(0, TestHost.count("Book", null, null));

		TestHost.save("Book", "title", "Aborted");
		// An AbortException at page end writes the queued work without any onCommit call.
		TestHost.service.onPageRequestEnd(new AbortException());
		assertEquals(1, TestHost.count("Book", "title", "abort"));
	}

	@Test
	public void flushCommitsOnlyOutsideATransaction() throws Exception {
		TestHost.start("true");
		TestHost.save("Book", "title", "Flushed");
		TransactionTag.setCurrent(new TransactionTag());
		// While a transaction tag is current, the flush leaves the queued work unwritten.
		TestHost.service.onFlush();
		assertEquals(0, TestHost.count("Book", null, null));
		TransactionTag.setCurrent(null);
		TestHost.service.onFlush();
		assertEquals(1, TestHost.count("Book", "title", "flush"));
	}

	@Test
	public void nothingIsIndexedWhenAutoIndexIsOff() throws Exception {
		TestHost.start("false");
		TestHost.save("Book", "title", "Unindexed");
		TestHost.service.onCommit();
		assertEquals(0, TestHost.count("Book", null, null));
		// Clears anything that might have been queued, so the Author check below starts from an
		// empty queue.
		TestHost.service.onRollBack();

		TestHost.save("Author", "name", "Nobody");
		// With auto-indexing off, not even a task list is created for the entity.
		assertNull(ORMSearchManager.getAllLuceneTasks().get("Author"));
	}
}
