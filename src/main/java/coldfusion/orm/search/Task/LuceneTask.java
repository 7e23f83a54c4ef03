package coldfusion.orm.search.Task;

import coldfusion.orm.search.core.EntityWorkSpace;
import coldfusion.orm.search.lucene.DocumentBuilder;

/**
 * One piece of index work on the index of one entity.
 */
public abstract class LuceneTask {

	protected String entityName;
	protected DocumentBuilder docBuilder;

	public LuceneTask(String entityName, DocumentBuilder docBuilder) {
		this.entityName = entityName;
		this.docBuilder = docBuilder;
	}

	public String getEntityName() {
		return entityName;
	}

	public abstract void performTask(EntityWorkSpace workSpace);
}
