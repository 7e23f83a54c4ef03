/*
 * Keeps one search factory per application and routes indexing, purging and searching of ORM
 * entities through the Lucene workspaces that the current application's factory hands out. Most
 * public entry points first check that the feature is allowed and that search is enabled in the
 * application's Hibernate configuration. They then resolve entity names from comma lists or index
 * hierarchies, run Lucene tasks at once, and flush the workspace writer after each batch. Tasks
 * given to addLuceneTask are instead queued per thread and per entity name. The lifecycle hooks
 * then decide their fate: commit runs them when auto-indexing is on, while rollback or a failed
 * page request discards them.
 */
package coldfusion.orm.search;

import coldfusion.featurerouter.EFRConstants;
import coldfusion.featurerouter.FeatureRouter;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.orm.ORMUtils;
import coldfusion.orm.PersistentTemplateProxy;
import coldfusion.orm.hibernate.ConfigurationManager;
import coldfusion.orm.hibernate.HibernateConfiguration;
import coldfusion.orm.search.Task.AddLuceneTask;
import coldfusion.orm.search.Task.LuceneTask;
import coldfusion.orm.search.Task.LuceneTaskHelper;
import coldfusion.orm.search.Task.PurgeLuceneTask;
import coldfusion.orm.search.Task.SearchLuceneTask;
import coldfusion.orm.search.Task.SearchQueryHelper;
import coldfusion.orm.search.core.EntityWorkSpace;
import coldfusion.orm.search.lucene.DocumentBuilder;
import coldfusion.runtime.AbortException;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.Cast;
import coldfusion.runtime.ListFunc;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateProxy;
import coldfusion.tagext.sql.TransactionTag;
import coldfusion.util.CaseInsensitiveMap;
import coldfusion.util.RB;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.util.Version;

/**
 * This class will server following purpose:
 * 
 * 1. Maintain different ORMSearch factory
 * 2. All search interaces will be implemented here
 * 3. Monitor lucene task and perform it on commit
 *
 */
public class ORMSearchManager
{
	/**
	 * Factories are keyed by application name without regard to case, so names differing only in
	 * case share one factory.
	 */
	private static Map<String, ORMSearchFactory> appNameVsORMSearchFactory = Collections.synchronizedMap(new CaseInsensitiveMap());

	public static final Version VERSION_LUCENE = Version.LUCENE_6_6_1;

	/**
	 * Unchecked, so checkSearchEnabled can throw it through every public method without throws
	 * clauses.
	 */
	public static class SearchNotEnabledException extends RuntimeException
	{
		public SearchNotEnabledException(String message)
		{
			super(message);
		}
	}

	/**
	 * @link{ LuceneTasks will be stored in to a queue. This queue will be used to monitor
	 *        the commit event. Later it will be used to perform all the events in the
	 *        queue
	 */
	private static ThreadLocal<Map<String, LinkedList<LuceneTask>>> luceneTasks = new ThreadLocal<Map<String, LinkedList<LuceneTask>>>();

	/**
	 * To maintain singlton behavior
	 */
	private static ORMSearchManager instance = new ORMSearchManager();

	/**
	 * @return previously allocated instance of Search manager.
	 */
	public static ORMSearchManager getInstance()
	{
		return instance;
	}

	/**
	 * @link{ get current search factory for non-application level ORMOperation, a default search factory will be allocated
	 * 
	 */
	public static synchronized ORMSearchFactory getCurrentSearchFactory()
	{
		// The class-wide lock makes the lookup and insert one atomic step, so two threads of the
		// same application cannot each create and store a separate factory.
		String appName = FusionContext.getCurrent().getApplicationName();
		ORMSearchFactory searchFactory = appNameVsORMSearchFactory.get(appName);
		if (searchFactory == null)
		{
			searchFactory = new ORMSearchFactory();
			appNameVsORMSearchFactory.put(appName, searchFactory);
		}
		return searchFactory;
	}

	/**
	 * @link{ Removes the search factory of the given application and releases it.
	 * 
	 */
	public static void removeSearchFactory(ApplicationScope app)
	{
		if (app != null)
		{
			// Removing before releasing means a later getCurrentSearchFactory call for this name
			// builds a new, empty factory rather than reusing the released one.
			ORMSearchFactory searchFactory = appNameVsORMSearchFactory.remove(app.getName());
			if (searchFactory != null)
			{
				searchFactory.release();
			}
		}
	}

	/**
	 * @link{ following method will be used to do bulk indexing of all entities
	 * 
	 */
	public void ORMIndex()
	{
		checkSearchEnabled();
		Set<String> entitySet = getCurrentSearchFactory().getEntitySet();
		for (String entityName : entitySet)
		{
			// Each entity's store is purged and then rebuilt from every persisted instance of it.
			_ORMIndexPurge(entityName);
			_ORMIndex(entityName);
		}

	}

	/**
	 * @link{ This method will be used to index complete object set or bulk instance based on the given argument
	 * 
	 */
	public void ORMIndex(Object entityNameOrInstance)
	{
		checkSearchEnabled();
		// A String may be a comma list of entity names, each fully rebuilt. A single proxy has its
		// old document replaced and is flushed at once. Any other argument type does nothing.
		if (entityNameOrInstance instanceof String)
		{
			_ORMIndex((String) entityNameOrInstance);
		}
		else if (entityNameOrInstance instanceof PersistentTemplateProxy)
		{
			_ORMIndex_entity_Instance(entityNameOrInstance, true);
		}
		else if (entityNameOrInstance instanceof List<?>)
		{
			//group the entities by entity name
			Map<String, LinkedList<PersistentTemplateProxy>> taskMap = new HashMap<String, LinkedList<PersistentTemplateProxy>>();
			// Elements that are not persistent proxies are skipped without error. Grouping by
			// entity lets each workspace be fetched once and flushed once after all its documents.
			for (Object object : (List<?>) entityNameOrInstance)
			{
				if (object instanceof PersistentTemplateProxy)
				{
					PersistentTemplateProxy entity = (PersistentTemplateProxy) object;
					String entityName = getEntityName(entity);

					LinkedList<PersistentTemplateProxy> taskList = taskMap.get(entityName);
					if (taskList == null)
					{
						taskList = new LinkedList<PersistentTemplateProxy>();
						taskMap.put(entityName, taskList);
					}
					taskList.add(entity);
				}
			}
			if (taskMap.size() > 0)
			{
				Set<String> keys = taskMap.keySet();
				for (String entityName : keys)
				{
					LinkedList<PersistentTemplateProxy> entityList = taskMap.get(entityName);

					EntityWorkSpace workSpace = getCurrentSearchFactory().getEntityWorkSpace(entityName);
					for (PersistentTemplateProxy entity : entityList)
					{
						DocumentBuilder docBuilder = new DocumentBuilder(entityName, entity);
						// Deleting any document with the same index term first keeps re-indexing
						// an instance from leaving two copies of it.
						cleanDocumentIndex(workSpace, docBuilder);

						LuceneTask task = new AddLuceneTask(entityName, docBuilder);
						task.performTask(workSpace);
					}
					// One flush per entity group, after all its additions.
					workSpace.flushWriter();
				}
			}
		}
	}

	private void _ORMIndex(String entityName)
	{
		// For example, "User,Employee" yields two names, and each is purged and then rebuilt in
		// that order.
		List<String> entityNameList = ListFunc.ListToArray(entityName, ",");

		for (String name : entityNameList)
		{
			_ORMIndexPurge(name);
			_ORMIndex_Entity(name);
		}
	}

	private void _ORMIndex_Entity(String entityName)
	{
		// Checked before loading, so a non-indexable name never triggers a load of all its rows.
		if (!isEntityIndexable(entityName))
		{
			throw new EntityNotIndexableException(entityName, "ORMIndex");
		}

		List<PersistentTemplateProxy> entityList = ORMUtils.getPersistenceManager().load(entityName);

		//call create task on entity list
		EntityWorkSpace workSpace = getCurrentSearchFactory().getEntityWorkSpace(entityName);
		for (PersistentTemplateProxy entity : entityList)
		{
			// Passing false skips both the per-document delete and the per-instance flush, which
			// is enough here because the store was purged just before. The single flush follows
			// the loop.
			_ORMIndex_entity_Instance(entity, false);
		}
		workSpace.flushWriter();
	}

	private void _ORMIndex_entity_Instance(Object entity_instance, boolean flush)
	{
		// Arguments that are not persistent proxies are ignored silently.
		if (entity_instance instanceof PersistentTemplateProxy)
		{
			PersistentTemplateProxy entity = (PersistentTemplateProxy) entity_instance;
			String entityName = getEntityName(entity);
			// An unresolvable CFC name is reported as not indexable, with a null name in the
			// exception.
			if (entityName == null)
			{
				throw new EntityNotIndexableException(entityName, "ORMIndex");
			}
			EntityWorkSpace workSpace = getCurrentSearchFactory().getEntityWorkSpace(entityName);
			// The flush flag doubles as the clear-index flag: single-instance indexing replaces
			// the old document, while bulk indexing after a purge does not.
			_ORMIndex_entity_Instance(entity, entityName, workSpace, flush);
			if (flush)
			{
				workSpace.flushWriter();
			}
		}
	}

	private void _ORMIndex_entity_Instance(PersistentTemplateProxy entity, String entityName, EntityWorkSpace workSpace, boolean clearIndex)
	{
		DocumentBuilder docBuilder = new DocumentBuilder(entityName, entity);
		if (clearIndex)
		{
			//remove an already indexed document of this entity before adding it again
			cleanDocumentIndex(workSpace, docBuilder);
		}

		LuceneTask task = new AddLuceneTask(entityName, docBuilder);
		task.performTask(workSpace);
	}

	private void cleanDocumentIndex(EntityWorkSpace workSpace, DocumentBuilder docBuilder)
	{
		try
		{
			IndexReader reader = workSpace.getIndexReader();
			Term term = docBuilder.getDocumentIndexTerm();

			// docFreq counts documents holding the term. The writer is only fetched and asked to
			// delete when at least one match exists.
			int num = reader.docFreq(term);
			if (num > 0)
			{
				IndexWriter indexWriter = workSpace.getIndexWriter();
				indexWriter.deleteDocuments(term);
			}
		}
		catch (IOException e)
		{
			// The IOException is wrapped in the unchecked ORMSearchException with a localized
			// message, so callers need no checked handling.
			throw new ORMSearchException(RB.getString(this, "cleanUpTaskError"), e);
		}
	}

	/**
	 * purge indexes, each entity type will be maintained on separate index store. order of purge is not important
	 * 
	 */
	public void ORMIndexPurge()
	{
		checkSearchEnabled();
		Set<String> entitySet = getCurrentSearchFactory().getEntitySet();
		for (String entityName : entitySet)
		{
			_ORMIndexPurge(entityName);
		}
	}

	/**
	 * @param entityName entity name for which indexed store needs to be purged
	 * 
	 */
	public void ORMIndexPurge(String entityName)
	{
		checkSearchEnabled();
		// Names are validated one at a time, so with "A,B" where B is not indexable, A is already
		// purged when the exception is thrown.
		List<String> entityNameList = ListFunc.ListToArray(entityName, ",");
		for (String name : entityNameList)
		{
			if (!isEntityIndexable(name))
			{
				throw new EntityNotIndexableException(name, "ORMIndexPurge");
			}
			_ORMIndexPurge(name);
		}
	}

	/**
	 * Unlike the other public entry points it does not call checkSearchEnabled. The purge runs on
	 * the workspace at once instead of being queued through addLuceneTask, so commit and rollback
	 * do not affect it.
	 */
	public void _ORMIndexPurge(String entityName)
	{

		if (!isEntityIndexable(entityName))
		{
			throw new EntityNotIndexableException(entityName, "ORMIndex");
		}

		LuceneTask task = new PurgeLuceneTask(entityName, null);
		task.performTask(getCurrentSearchFactory().getEntityWorkSpace(entityName));
	}

	/**
	 * @link{ Thismethod will return corresponding list of entities matching given criteria
	 * @param query search query excluding entity name
	 * @param entityName entity name or list of entity names ( "User, Employee")
	 * @return struct containing the total match count and the matching records
	 */
	public Object ORMSearch(String query, String entityName)
	{
		checkSearchEnabled();
		// Fills in an empty field list; the next overload adds an empty options map.
		return ORMSearch(query, entityName, new LinkedList());
	}

	public Object ORMSearch(String query, String entityName, Object fieldNames)
	{
		checkSearchEnabled();
		// With an empty options map there is no maxResults entry, so getNumericValueFromMap gives
		// -1 and every match is returned.
		return ORMSearch(query, entityName, fieldNames, new HashMap());
	}

	public Object ORMSearch(String query, String entityName, Object fieldNames, Map options)
	{
		// The null check precedes the enablement check. An empty string is allowed and means every
		// entity of the factory (see buildEntityNameList).
		if (entityName == null)
		{
			throw new ORMSearchException(RB.getString(this, "NullEntityNameForSearch"));
		}

		checkSearchEnabled();
		Struct result = new Struct(2);

		List<Struct> entityDataList = new ArrayList<Struct>();
		int totalRecordCount = 0;

		// Each listed name expands to its index hierarchy, with duplicates removed in first-seen
		// order.
		List<String> entityNameList = buildEntityNameList(entityName, "ORMSearch");

		// A missing or unconvertible maxResults gives -1, meaning no cap. Any other value at or
		// below zero adds no records, because size() < max is then never true.
		int maxResultCount = getNumericValueFromMap(options, "maxResults", -1);

		for (String eName : entityNameList)
		{
			SearchLuceneTask luceneTask = SearchQueryHelper.createSearchTask(eName, query, fieldNames, options);
			SearchQueryHelper.executeSearchTask(eName, luceneTask);
			Object tempResult = luceneTask.getResult();

			// Results that are not a Struct add neither records nor count.
			if (tempResult instanceof Struct)
			{
				Struct struct = (Struct) tempResult;
				List individualEntityRecordList = (List) struct.get("DATA");
				if (individualEntityRecordList != null && individualEntityRecordList.size() > 0)
				{
					if (maxResultCount == -1)
					{
						//MaxResult count is not set, just add all the matching entities
						entityDataList.addAll(individualEntityRecordList);
					}
					else
					{
						// The cap spans entities in list order. With maxResults 10, a first entity
						// with 7 matches adds all 7, and a second with 5 gets tobeadded 3 and adds
						// its first 3. A third adds nothing, since the size is already 10.
						if (entityDataList.size() < maxResultCount)
						{
							int tobeadded = (maxResultCount - entityDataList.size());

							if (individualEntityRecordList.size() <= tobeadded)
							{
								entityDataList.addAll(individualEntityRecordList);
							}
							else
							{
								for (int i = 0; i < tobeadded; i++)
								{
									entityDataList.add((Struct) individualEntityRecordList.get(i));
								}
							}
						}

					}

				}
				// The total is summed for every entity whatever the cap, so MaxTotalCount can
				// exceed the number of records in DATA.
				int individualEntityMaxRecordCount = (Integer) struct.get("MaxTotalCount");
				totalRecordCount += individualEntityMaxRecordCount;
			}
		}
		result.put("MaxTotalCount", totalRecordCount);
		result.put("DATA", entityDataList);

		return result;
	}

	/**
	 * Delegates with an empty field-name list, and then an empty options map, as ORMSearch does.
	 */
	public Object ORMSearchOffline(String query, String entityName, Object fieldTobeSelected)
	{
		return ORMSearchOffline(query, entityName, fieldTobeSelected, new LinkedList());
	}

	public Object ORMSearchOffline(String query, String entityName, Object fieldTobeSelected, Object fieldNames)
	{
		return ORMSearchOffline(query, entityName, fieldTobeSelected, fieldNames, new HashMap());
	}

	public Object ORMSearchOffline(String query, String entityName, Object fieldTobeSelected, Object fieldNames, Map options)
	{
		if (entityName == null)
		{
			throw new ORMSearchException(RB.getString(this, "NullEntityNameForSearch"));
		}

		// The selection must be a List; this is checked before the enablement check, while an
		// empty list is rejected only after it.
		if (!(fieldTobeSelected instanceof List))
		{
			throw new ORMSearchException(RB.getString(ORMSearchManager.class, "invalidFieldTobeSelectedParameter"));
		}

		checkSearchEnabled();
		List fieldTobeSelected_list = (List) fieldTobeSelected;
		if (fieldTobeSelected_list.size() == 0)
		{
			throw new ORMSearchException(RB.getString(ORMSearchManager.class, "FieldForTobeSelectedParameter_emptyArray"));
		}

		List<String> entityNameList = buildEntityNameList(entityName, "ORMSearchOffline");

		Struct result = new Struct(2);

		List<Struct> entityDataList = new ArrayList<Struct>();
		int totalRecordCount = 0;

		int maxResultCount = getNumericValueFromMap(options, "maxResults", -1);

		for (String eName : entityNameList)
		{
			SearchLuceneTask luceneTask = SearchQueryHelper.createSearchTask(eName, query, fieldNames, options);
			SearchQueryHelper.executeSearchTask(eName, luceneTask);
			// Records are built from the selected fields only, through getOfflineResult. The
			// capping and counting below match ORMSearch exactly.
			Object tempResult = luceneTask.getOfflineResult(fieldTobeSelected_list);
			if (tempResult instanceof Struct)
			{
				Struct struct = (Struct) tempResult;
				List individualEntityRecordList = (List) struct.get("DATA");
				if (individualEntityRecordList != null && individualEntityRecordList.size() > 0)
				{

					if (maxResultCount == -1)
					{
						//MaxResult count is not set, just add all the matching entities
						entityDataList.addAll(individualEntityRecordList);
					}
					else
					{
						if (entityDataList.size() < maxResultCount)
						{
							int tobeadded = (maxResultCount - entityDataList.size());

							if (individualEntityRecordList.size() <= tobeadded)
							{
								entityDataList.addAll(individualEntityRecordList);
							}
							else
							{
								for (int i = 0; i < tobeadded; i++)
								{
									entityDataList.add((Struct) individualEntityRecordList.get(i));
								}
							}
						}
					}

				}
				int individualEntityMaxRecordCount = (Integer) struct.get("MaxTotalCount");
				totalRecordCount += individualEntityMaxRecordCount;
			}
		}
		result.put("MaxTotalCount", totalRecordCount);
		result.put("DATA", entityDataList);

		return result;
	}

	/**
	 * The map must not be null. Any exception from the conversion yields the default instead of
	 * reaching the caller.
	 */
	private int getNumericValueFromMap(Map map, String key, int defaultValue)
	{
		Object value = map.get(key);
		if (value != null)
		{
			try
			{
				return Cast._int(value, false);
			}
			catch (Exception e)
			{
				return defaultValue;
			}
		}
		return defaultValue;
	}

	/**
	 * @link{ ORM marks lucene task to the list
	 */
	public static void addLuceneTask(LuceneTask task)
	{
		// The map is created lazily per thread. Tasks are then grouped by entity name, keeping the
		// order in which they were added.
		Map<String, LinkedList<LuceneTask>> taskMap = luceneTasks.get();
		if (taskMap == null)
		{
			taskMap = new Hashtable<String, LinkedList<LuceneTask>>();
			luceneTasks.set(taskMap);
		}

		LinkedList<LuceneTask> taskList = taskMap.get(task.getEntityName());
		if (taskList == null)
		{
			taskList = new LinkedList<LuceneTask>();
			taskMap.put(task.getEntityName(), taskList);
		}
		taskList.add(task);
	}

	public static void clearLuceneTask()
	{
		// The emptied map stays bound to the thread and is reused by the next addLuceneTask.
		Map<String, LinkedList<LuceneTask>> taskMap = luceneTasks.get();
		if (taskMap != null)
		{
			taskMap.clear();
		}
	}

	public static Map<String, LinkedList<LuceneTask>> getAllLuceneTasks()
	{
		// Returns null on a thread that has never queued a task.
		return luceneTasks.get();
	}

	public void onCommit()
	{
		//pending tasks are only performed when auto indexing is enabled
		if (getCurrentSearchFactory().getSearchSettings() != null && getCurrentSearchFactory().getSearchSettings().isAutoIndex())
		{
			// With auto-indexing off or no settings, nothing runs and the queue is left untouched.
			// Otherwise tasks run entity by entity, and each entity's writer is flushed once after
			// its own tasks.
			Map<String, LinkedList<LuceneTask>> taskMap = getAllLuceneTasks();
			if (taskMap != null && taskMap.size() > 0)
			{
				Set<String> keys = taskMap.keySet();
				for (String entityName : keys)
				{
					LinkedList<LuceneTask> tasks = taskMap.get(entityName);
					for (LuceneTask task : tasks)
					{
						try
						{
							LuceneTaskHelper.performLuceneTask(task);
						}
						catch (Exception e)
						{
							// Only the message is logged, and the loop moves on, so one failing
							// task does not stop the rest or the flush.
							CFLogs.APPLICATION_LOG.error(e.getMessage());
						}
					}
					getCurrentSearchFactory().getEntityWorkSpace(entityName).flushWriter();
				}
				// Cleared only after every entity has been processed, so no task runs twice on a
				// later commit.
				clearLuceneTask();
			}
		}

	}

	public void onFlush()
	{
		//outside a transaction the pending tasks are committed right away
		if (TransactionTag.getCurrent() == null)
		{
			onCommit();
		}
	}

	public void onRollBack()
	{
		// Pending tasks are discarded without running.
		clearLuceneTask();
	}

	public void onPageRequestEnd()
	{
		// Commits with no check for errors.
		onCommit();
	}

	public void onPageRequestEnd(Throwable t)
	{
		// An AbortException counts as a normal end. For example, null or an abort commits the
		// queue, while any other throwable discards it.
		boolean flush = t == null || t instanceof AbortException;
		if (flush)
		{
			onCommit();
		}
		else
		{
			clearLuceneTask();
		}
	}

	public void onRequestEnd()
	{
	}

	public void onRequestStart()
	{
	}

	public static String getEntityName(TemplateProxy entityObj)
	{
		// Maps the CFC name to an entity name through the current factory; callers treat a null
		// result as not indexable.
		String cfcName = entityObj.getName();
		return getCurrentSearchFactory().getEntityName(cfcName);
	}

	/**
	 * @param entityName entity name to check
	 */
	public static boolean isEntityIndexable(String entityName)
	{
		return getCurrentSearchFactory().isEntityIndexable(entityName);
	}

	/**
	 * @throws SearchNotEnabledException
	 * 
	 */
	private void checkSearchEnabled()
	{
		// The feature-router check runs first. After it, a missing Hibernate configuration and
		// disabled search both raise SearchNotEnabledException naming the application.
		FeatureRouter.getInstance().allowFeature(EFRConstants.orm_search, null);

		String appName = FusionContext.getCurrent().getApplicationName();

		//Module is enabled, we need to check search attribute is enabled for current application or not
		HibernateConfiguration config = ConfigurationManager.getInstance().getConfiguration(appName);

		if (config == null || !(config.getORMSettings().isSearchEnabled()))
		{
			throw new SearchNotEnabledException("Search is not enabled for " + appName + " application");
		}
	}

	private List<String> buildEntityNameList(String entityNameStr, String callerMethodName)
	{
		List<String> entityNameList = new LinkedList<String>();
		// An empty string takes the factory's whole entity set, without indexability checks or
		// hierarchy expansion.
		if (entityNameStr.length() == 0)
		{
			entityNameList.addAll(getCurrentSearchFactory().getEntitySet());
		}
		else
		{
			List<String> entityNames = ListFunc.ListToArray(entityNameStr, ",");
			Set<String> entitySet = new LinkedHashSet<String>();

			for (String entityName : entityNames)
			{
				if (!isEntityIndexable(entityName))
				{
					throw new EntityNotIndexableException(entityName, callerMethodName);
				}
				else
				{
					// A name whose hierarchy is null or empty adds nothing, not even itself.
					// Overlapping hierarchies collapse through the LinkedHashSet.
					Set<String> entityGraph = getCurrentSearchFactory().getIndexHierarchy(entityName);
					if (entityGraph != null && entityGraph.size() > 0)
					{
						entitySet.addAll(entityGraph);
					}
				}
			}
			entityNameList.addAll(entitySet);
		}
		return entityNameList;
	}

}
