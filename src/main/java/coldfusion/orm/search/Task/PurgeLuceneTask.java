/*
 * Removes index documents and commits at once. With a builder it deletes the documents matching
 * that entity's index term; with a null builder it clears the entity's whole index.
 */
package coldfusion.orm.search.Task;

import coldfusion.orm.search.ORMSearchException;
import coldfusion.orm.search.core.EntityWorkSpace;
import coldfusion.orm.search.lucene.DocumentBuilder;
import coldfusion.util.RB;

import java.io.IOException;

/**
 * Deletes the document of one entity, or every document when no builder is given, and commits.
 */
public class PurgeLuceneTask extends LuceneTask {

	public PurgeLuceneTask(String entityName, DocumentBuilder docBuilder) {
		super(entityName, docBuilder);
	}

	public void performTask(EntityWorkSpace workSpace) {
		try {
			if (docBuilder == null) {
				// A null builder purges every document of the entity.
				workSpace.getIndexWriter().deleteAll();
			} else {
				workSpace.getIndexWriter().deleteDocuments(docBuilder.getDocumentIndexTerm());
			}
		} catch (IOException e) {
			throw new ORMSearchException(RB.getString(this, "purgeTaskFailed", entityName), e);
		}
		// Reached only when the delete did not throw, so a failed delete is never committed.
		workSpace.commit();
	}
}
