package coldfusion.orm.search.Task;

import coldfusion.orm.search.ORMSearchException;
import coldfusion.orm.search.core.EntityWorkSpace;
import coldfusion.orm.search.lucene.DocumentBuilder;
import coldfusion.util.RB;

import java.io.IOException;

/**
 * Adds the document of one entity to the writer; it is seen by searches after the writer is
 * flushed.
 */
public class AddLuceneTask extends LuceneTask {

	public AddLuceneTask(String entityName, DocumentBuilder docBuilder) {
		super(entityName, docBuilder);
	}

	public void performTask(EntityWorkSpace workSpace) {
		try {
			workSpace.getIndexWriter().addDocument(docBuilder.getDocument());
		} catch (IOException e) {
			throw new ORMSearchException(RB.getString(this, "addTaskFailed", entityName), e);
		}
	}
}
