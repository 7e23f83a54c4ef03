/*
 * Turns Hibernate's post-insert, post-update and post-delete events into queued Lucene tasks for
 * entities that are indexable and set to auto index. Nothing touches the index at event time;
 * tasks go to ORMSearchManager's queue to be performed or dropped later. An update queues a purge
 * of the old document followed by an add of the new one.
 */
package coldfusion.orm.search;

import coldfusion.orm.PersistentTemplateProxy;
import coldfusion.orm.search.Task.AddLuceneTask;
import coldfusion.orm.search.Task.PurgeLuceneTask;
import coldfusion.orm.search.lucene.DocumentBuilder;

import org.hibernate.event.spi.PostDeleteEvent;
import org.hibernate.event.spi.PostDeleteEventListener;
import org.hibernate.event.spi.PostInsertEvent;
import org.hibernate.event.spi.PostInsertEventListener;
import org.hibernate.event.spi.PostUpdateEvent;
import org.hibernate.event.spi.PostUpdateEventListener;
import org.hibernate.persister.entity.EntityPersister;

/**
 * Queues index work for inserted, updated and deleted entities that are indexable and auto
 * indexed; the work is done or dropped when the transaction ends.
 */
public class ORMIndexEventHandler implements PostInsertEventListener, PostUpdateEventListener, PostDeleteEventListener {

	public void onPostInsert(PostInsertEvent event) {
		String entityName = getAutoIndexedEntityName(event.getEntity());
		if (entityName != null) {
			// The document is built from the entity as it stands after the insert.
			DocumentBuilder docBuilder = new DocumentBuilder(entityName, (PersistentTemplateProxy) event.getEntity());
			ORMSearchManager.addLuceneTask(new AddLuceneTask(entityName, docBuilder));
		}
	}

	public void onPostUpdate(PostUpdateEvent event) {
		String entityName = getAutoIndexedEntityName(event.getEntity());
		if (entityName != null) {
			DocumentBuilder docBuilder = new DocumentBuilder(entityName, (PersistentTemplateProxy) event.getEntity());
			// The purge must be queued before the add: it deletes by the document's index term, so
			// in the other order it would also remove the new document.
			ORMSearchManager.addLuceneTask(new PurgeLuceneTask(entityName, docBuilder));
			ORMSearchManager.addLuceneTask(new AddLuceneTask(entityName, docBuilder));
		}
	}

	public void onPostDelete(PostDeleteEvent event) {
		String entityName = getAutoIndexedEntityName(event.getEntity());
		if (entityName != null) {
			DocumentBuilder docBuilder = new DocumentBuilder(entityName, (PersistentTemplateProxy) event.getEntity());
			// A delete needs only the purge; there is no new document to add.
			ORMSearchManager.addLuceneTask(new PurgeLuceneTask(entityName, docBuilder));
		}
	}

	/**
	 * Returning false tells Hibernate these listeners need no post-commit handling, since queued
	 * work is applied later through the search service.
	 */
	public boolean requiresPostCommitHanding(EntityPersister persister) {
		return false;
	}

	/**
	 * @return the entity name when the entity is indexable and its component auto indexes, else null
	 */
	private String getAutoIndexedEntityName(Object entity) {
		// Entities that are not PersistentTemplateProxy instances are never indexed.
		if (entity instanceof PersistentTemplateProxy) {
			String entityName = ORMSearchManager.getEntityName((PersistentTemplateProxy) entity);
			// Indexability is tested first, so the metadata lookup and its isAutoIndex call happen
			// only for entities known to have metadata.
			if (ORMSearchManager.isEntityIndexable(entityName)
					&& ORMSearchManager.getCurrentSearchFactory().getCFCSearchMetadata(entityName).isAutoIndex()) {
				return entityName;
			}
		}
		return null;
	}
}
