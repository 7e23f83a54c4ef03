/*
 * Checks the search metadata that the components' cfproperty attributes produce: index attributes
 * per field, relations, inherited properties, and refused attribute values. Metadata for Author,
 * Book, Item, EBook and Slot is registered by TestHost.start. The last two tests instead write
 * their own model/Bad.cfc into the copied application folder and bind it directly with
 * SearchPropertyBinder.
 */
package coldfusion.orm.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import coldfusion.orm.search.core.CFCSearchMetadata;
import coldfusion.orm.search.core.IndexableField;
import coldfusion.orm.search.core.SearchPropertyBinder;
import coldfusion.orm.search.core.SearchPropertyBinder.AttributeValidationException;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SearchPropertyBinderTest {

	@Before
	public void setUp() throws Exception {
		TestHost.start("true");
	}

	@After
	public void tearDown() {
		TestHost.stop();
	}

	/**
	 * This is the current application's factory, which is rebuilt by each TestHost.start.
	 */
	private ORMSearchFactory factory() {
		return ORMSearchManager.getCurrentSearchFactory();
	}

	/**
	 * The lookup works with "book" here and "Book" in the next test. Property "summary" is indexed
	 * under the field name "abstract", and getIndexableField keys by that index name, so "summary"
	 * gives null. Note is stored but not indexable.
	 */
	@Test
	public void fieldsCarryTheirIndexAttributes() {
		CFCSearchMetadata book = factory().getCFCSearchMetadata("book");
		assertEquals("model.Book", book.getCfcName());
		assertTrue(book.isAutoIndex());
		assertEquals("english", book.getLanguage());

		IndexableField id = book.getIndexableIDFields().get(0);
		assertEquals("id", id.getIndexFieldName());
		assertTrue(id.isIndexStorable());

		IndexableField title = book.getIndexableField("title");
		assertEquals(2.0f, title.getBoost(), 0);
		assertTrue(title.isIndextokenize() && title.isIndexStorable() && title.isIndexable());
		assertEquals("summary", book.getIndexableField("abstract").getName());
		assertNull(book.getIndexableField("summary"));
		assertFalse(book.getIndexableField("isbn").isIndextokenize());
		assertFalse(book.getIndexableField("published").isIndextokenize());
		assertFalse(book.isFieldStorable("abstract"));
		assertTrue(book.isFieldStorable("note"));
		assertFalse(book.isFieldIndexable("note"));
		assertEquals("double", book.getIndexableField("price").getType());
	}

	@Test
	public void relationRegistersTheRelatedComponent() {
		CFCSearchMetadata book = factory().getCFCSearchMetadata("Book");
		assertEquals(1, book.getIndexableRelationFields().size());
		assertEquals("author", book.getIndexableRelationFields().get(0).getIndexFieldName());
		// Author is found as a referred component through Book's relation. Its auto-index flag is
		// false, although TestHost starts with autoindex "true" and Book reports true.
		CFCSearchMetadata author = factory().getSearchMetadataForReferredCFC("Author");
		assertEquals("name", author.getIndexableFields().get(0).getName());
		assertEquals("Author", factory().getEntityName("model.Author"));
		assertFalse(author.isAutoIndex());
	}

	/**
	 * EBook's id and name come from its parent Item, merged with its own format property.
	 */
	@Test
	public void parentPropertiesAreMerged() {
		CFCSearchMetadata ebook = factory().getCFCSearchMetadata("EBook");
		assertEquals("Item", ebook.getParentEntityName());
		assertEquals("id", ebook.getIndexableIDFields().get(0).getName());
		assertTrue(ebook.isFieldIndexable("name"));
		assertTrue(ebook.isFieldIndexable("format"));
	}

	/**
	 * The text in properties is placed inside the id's cfproperty tag. A value starting with
	 * "><cfproperty" therefore closes that tag and opens a second property, which the fixed
	 * trailing ">" closes. Example: "><cfproperty name=\"title\" indexable=\"true\"
	 * indexboost=\"high\"" yields an id property followed by a title property.
	 */
	private SearchPropertyBinder bind(String componentAttributes, String properties) throws Exception {
		Files.writeString(TestHost.component("Bad").toPath(), "<cfcomponent persistent=\"true\" " + componentAttributes
				+ "><cfproperty name=\"id\" ormtype=\"integer\" " + properties + "></cfcomponent>");
		// Attribute checks run inside the constructor, so invalid attributes throw here, as the
		// last test relies on.
		return new SearchPropertyBinder(TestHost.component("Bad").getPath(), TestHost.ormSettings, TestHost.configuration);
	}

	@Test
	public void componentThatIsNotIndexableIsNotRegistered() throws Exception {
		// A component with no indexable attribute stays out of the registry even after
		// addCFCSearchMetadata.
		assertFalse(bind("", "").isIndexable());
		TestHost.service.addCFCSearchMetadata(TestHost.component("Bad").getPath(), TestHost.ormSettings, TestHost.configuration);
		assertFalse(ORMSearchManager.isEntityIndexable("Bad"));
		assertTrue(bind("indexable=\"yes\"", "").isIndexable());
	}

	@Test
	public void invalidAttributesAreRefused() throws Exception {
		// Each entry pairs with the message fragment at the same index. The cases are: tokenizing
		// a date field, an indexstore value other than yes/no, an unstored id, indexstore on a
		// relation, and a non-numeric boost.
		String[] properties = { "><cfproperty name=\"published\" ormtype=\"date\" indexable=\"true\" indextokenize=\"true\"",
				"><cfproperty name=\"title\" indexable=\"true\" indexstore=\"maybe\"",
				"indexstore=\"no\"",
				"><cfproperty name=\"author\" fieldtype=\"many-to-one\" cfc=\"Author\" indexable=\"true\" indexstore=\"yes\"",
				"><cfproperty name=\"title\" indexable=\"true\" indexboost=\"high\"" };
		String[] messages = { "date field published", "maybe", "must be stored", "cannot set indexstore", "high" };
		for (int i = 0; i < properties.length; i++) {
			try {
				bind("indexable=\"true\"", properties[i]);
				// Passing the property text makes a case that fails to throw name itself.
				fail(properties[i]);
			} catch (AttributeValidationException e) {
				assertTrue(e.getMessage(), e.getMessage().contains(messages[i]));
			}
		}
	}
}
