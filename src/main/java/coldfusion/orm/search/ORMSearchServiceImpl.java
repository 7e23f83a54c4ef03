/*
 * Implements ORMSearchService by converting its Object-typed arguments to the search package's own
 * types and delegating. Settings are built from the ORM settings map, type-checked, and stored on
 * the current application's search factory. Index, purge, search and lifecycle calls go to the
 * ORMSearchManager singleton. Setup methods register one Hibernate listener for inserts, updates
 * and deletes, and record per-CFC search metadata in the current factory.
 */
package coldfusion.orm.search;

import coldfusion.orm.ORMSettings;
import coldfusion.orm.hibernate.HibernateConfiguration;
import coldfusion.orm.search.core.CFCSearchMetadata;
import coldfusion.orm.search.core.SearchPropertyBinder;
import coldfusion.runtime.ApplicationScope;
import coldfusion.server.ORMSearchService;

import java.util.Map;

import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.event.spi.EventType;

/**
 * service to interact with orm search engine
 * 
 * 
 */
public class ORMSearchServiceImpl implements ORMSearchService {

	/**
	 * @param ormSettings
	 *            orm settings from which the search settings are built
	 */
	public Object getSearchSettings(Map<String, Object> ormSettings) {
		// A new settings object is built on each call; nothing is stored until setSearchSettings.
		return new ORMSearchSettings(ormSettings);
	}

	/**
	 * @param ormsearchSettings
	 *            search settings
	 * 
	 */
	public void setSearchSettings(Object ormsearchSettings) {
		// Anything other than ORMSearchSettings is ignored silently. The stored settings are what
		// ORMSearchManager.onCommit reads to decide whether queued tasks run.
		if (ormsearchSettings instanceof ORMSearchSettings)
			ORMSearchManager.getCurrentSearchFactory().setSearchSettings(
					(ORMSearchSettings) ormsearchSettings);
	}

	/**
	 * Any other object counts as auto-indexing off; getLanguage likewise returns null for it.
	 */
	public boolean isAutoIndex(Object ormsearchSettings) {
		if (ormsearchSettings instanceof ORMSearchSettings)
			return ((ORMSearchSettings) ormsearchSettings).isAutoIndex();
		return false;
	}

	@Override
	public String getLanguage(Object ormsearchSettings) {
		if (ormsearchSettings instanceof ORMSearchSettings)
			return ((ORMSearchSettings) ormsearchSettings).getLanguage();
		return null;
	}

	/**
	 * Every delegating method reaches the same singleton, whose task queue is held per thread.
	 */
	public Object getSearchManager() {
		return ORMSearchManager.getInstance();
	}

	/**
	 * @link{ Commits the pending lucene tasks when no transaction is active
	 *
	 */
	public void onFlush() {
		((ORMSearchManager) getSearchManager()).onFlush();
	}

	/**
	 * @link{ This method will index all the entities that are marked
	 *              searchable and indexable
	 */
	public void ORMIndex() {
		((ORMSearchManager) getSearchManager()).ORMIndex();
	}

	/**
	 * @link{ This method will index the given entity names or entity
	 *              instances
	 */
	public void ORMIndex(Object entityName) {
		((ORMSearchManager) getSearchManager()).ORMIndex(entityName);
	}

	/**
	 * Purges every entity of the current application's factory.
	 */
	public void ORMIndexPurge() {
		((ORMSearchManager) getSearchManager()).ORMIndexPurge();
	}

	/**
	 * @param entityName
	 *            purge indexes for given entity name
	 */
	public void ORMIndexPurge(String entityName) {
		((ORMSearchManager) getSearchManager()).ORMIndexPurge(entityName);
	}

	/**
	 * Searches on the query and entity names with default fields and options.
	 */
	public Object ORMSearch(String query, String entityName) {
		return ((ORMSearchManager) getSearchManager()).ORMSearch(query,
				entityName);
	}

	/**
	 * Searches with explicit field names and default options.
	 */
	public Object ORMSearch(String query, String entityName, Object fieldNames) {
		return ((ORMSearchManager) getSearchManager()).ORMSearch(query,
				entityName, fieldNames);
	}

	/**
	 * Options such as maxResults cap the records returned across all entities.
	 */
	public Object ORMSearch(String query, String entityName, Object fieldNames,
			Map options) {
		return ((ORMSearchManager) getSearchManager()).ORMSearch(query,
				entityName, fieldNames, options);
	}

	/**
	 * Offline variants return only the selected fields of each match.
	 */
	public Object ORMSearchOffline(String query, String entityName,
			Object fieldTobeSelected) {
		return ((ORMSearchManager) getSearchManager()).ORMSearchOffline(query,
				entityName, fieldTobeSelected);
	}

	/**
	 * Adds explicit field names to the offline search.
	 */
	public Object ORMSearchOffline(String query, String entityName,
			Object fieldTobeSelected, Object fieldNames) {
		return ((ORMSearchManager) getSearchManager()).ORMSearchOffline(query,
				entityName, fieldTobeSelected, fieldNames);
	}

	/**
	 * Full offline form, with options passed straight through.
	 */
	public Object ORMSearchOffline(String query, String entityName,
			Object fieldTobeSelected, Object fieldNames, Map options) {
		return ((ORMSearchManager) getSearchManager()).ORMSearchOffline(query,
				entityName, fieldTobeSelected, fieldNames, options);
	}

	/**
	 * @link{ This method will add event listener into listener chain based on
	 *              event type int the base
	 */
	public void appendIndexEventListener(Object eventListenerRegistry) {
		// One handler instance serves the post-insert, post-update and post-delete groups. A
		// registry argument of another type fails with ClassCastException.
		ORMIndexEventHandler indexListener = new ORMIndexEventHandler();
		((EventListenerRegistry) eventListenerRegistry).getEventListenerGroup(
				EventType.POST_INSERT).appendListener(indexListener);
		((EventListenerRegistry) eventListenerRegistry).getEventListenerGroup(
				EventType.POST_UPDATE).appendListener(indexListener);
		((EventListenerRegistry) eventListenerRegistry).getEventListenerGroup(
				EventType.POST_DELETE).appendListener(indexListener);
	}

	public void addCFCSearchMetadata(String pathToCFC, Object ormSettings,
			Object hibernateConf) {

		try {
			SearchPropertyBinder searchBinder = new SearchPropertyBinder(
					pathToCFC, (ORMSettings) ormSettings,
					(HibernateConfiguration) hibernateConf);
			// Only CFCs that the binder finds indexable are recorded, keyed by their entity name.
			if (searchBinder.isIndexable()) {
				CFCSearchMetadata searchMetadata = searchBinder
						.getCFCSearchMetadata();
				ORMSearchManager.getCurrentSearchFactory().addCFCSearchMetadata(
						searchMetadata.getEntityName(), searchMetadata);
			}
		} catch (Exception e) {
			// Any failure is printed and swallowed, so the CFC is simply left out of the search
			// metadata and setup goes on.
			e.printStackTrace();
		}
	}

	/**
	 * @link{ Builds the index hierarchy graph of the entities.
	 * 
	 */
	public void buildIndexHierarchyGraph() {
		// Delegates to the current application's factory.
		ORMSearchManager.getCurrentSearchFactory().buildIndexHierarchyGraph();
	}

	public void onCommit() {
		ORMSearchManager searchManager = ORMSearchManager.getInstance();
		if (searchManager != null) {
			// Runs queued tasks of the calling thread only, because the queue is thread-local.
			searchManager.onCommit();
		}
	}

	public void onRollBack() {
		ORMSearchManager searchManager = ORMSearchManager.getInstance();
		// Discards the calling thread's queued tasks.
		if (searchManager != null) {
			searchManager.onRollBack();
		}
	}

	public void onPageRequestEnd(Throwable t) {
		ORMSearchManager searchManager = ORMSearchManager.getInstance();
		if (searchManager != null) {
			// Commits or discards the queue depending on the throwable, as
			// ORMSearchManager.onPageRequestEnd decides.
			searchManager.onPageRequestEnd(t);
		}
	}

	public void onRequestEnd() {
		ORMSearchManager searchManager = ORMSearchManager.getInstance();
		if (searchManager != null) {
			// The manager's onRequestEnd has an empty body.
			searchManager.onRequestEnd();
		}
	}

	public void removeSearchFactory(ApplicationScope app) {
		// Drops and releases the application's factory; later calls build a fresh one.
		ORMSearchManager.removeSearchFactory(app);
	}
}
