package coldfusion.orm.search;

import coldfusion.orm.search.core.CFCSearchMetadata;
import coldfusion.orm.search.core.EntityWorkSpace;
import coldfusion.util.CaseInsensitiveMap;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Search state of one application: its settings, the search metadata of its entities, one
 * workspace per entity and the index hierarchy of entities; entity names match without regard to
 * case.
 */
public class ORMSearchFactory {

	private ORMSearchSettings searchSettings;
	private Map<String, CFCSearchMetadata> searchMetadata = new CaseInsensitiveMap<CFCSearchMetadata>();
	private Map<String, CFCSearchMetadata> referredSearchMetadata = new CaseInsensitiveMap<CFCSearchMetadata>();
	private Map<String, EntityWorkSpace> workSpaces = new CaseInsensitiveMap<EntityWorkSpace>();
	private Map<String, Set<String>> indexHierarchy = new CaseInsensitiveMap<Set<String>>();

	public ORMSearchSettings getSearchSettings() {
		return searchSettings;
	}

	public void setSearchSettings(ORMSearchSettings searchSettings) {
		this.searchSettings = searchSettings;
	}

	public void addCFCSearchMetadata(String entityName, CFCSearchMetadata metadata) {
		searchMetadata.put(entityName, metadata);
	}

	public CFCSearchMetadata getCFCSearchMetadata(String entityName) {
		return searchMetadata.get(entityName);
	}

	/**
	 * Metadata of a component reached through a relation of an indexable one.
	 */
	public void addCFCSearchMetadataForReferredCFC(String entityName, CFCSearchMetadata metadata) {
		referredSearchMetadata.put(entityName, metadata);
	}

	public CFCSearchMetadata getSearchMetadataForReferredCFC(String entityName) {
		return referredSearchMetadata.get(entityName);
	}

	/**
	 * @return names of the indexable entities
	 */
	public Set<String> getEntitySet() {
		return searchMetadata.keySet();
	}

	public boolean isEntityIndexable(String entityName) {
		return searchMetadata.containsKey(entityName);
	}

	/**
	 * @return entity name of the component, or null when no metadata is known for it
	 */
	public String getEntityName(String cfcName) {
		for (Map<String, CFCSearchMetadata> metadataMap : List.of(searchMetadata, referredSearchMetadata)) {
			for (CFCSearchMetadata metadata : metadataMap.values()) {
				if (metadata.getCfcName().equalsIgnoreCase(cfcName)) {
					return metadata.getEntityName();
				}
			}
		}
		return null;
	}

	/**
	 * The workspace is made on first use and kept until release.
	 */
	public synchronized EntityWorkSpace getEntityWorkSpace(String entityName) {
		EntityWorkSpace workSpace = workSpaces.get(entityName);
		if (workSpace == null) {
			workSpace = new EntityWorkSpace(entityName);
			workSpaces.put(entityName, workSpace);
		}
		return workSpace;
	}

	/**
	 * Maps every indexable entity to itself and every indexable entity below it.
	 */
	public void buildIndexHierarchyGraph() {
		Map<String, Set<String>> hierarchy = new CaseInsensitiveMap<Set<String>>();
		for (String entityName : getEntitySet()) {
			Set<String> entities = new LinkedHashSet<String>();
			entities.add(entityName);
			hierarchy.put(entityName, entities);
		}
		for (String entityName : getEntitySet()) {
			String parent = getCFCSearchMetadata(entityName).getParentEntityName();
			while (parent != null && isEntityIndexable(parent)) {
				hierarchy.get(parent).add(entityName);
				parent = getCFCSearchMetadata(parent).getParentEntityName();
			}
		}
		indexHierarchy = hierarchy;
	}

	public Set<String> getIndexHierarchy(String entityName) {
		return indexHierarchy.get(entityName);
	}

	/**
	 * Closes the writer and reader of every workspace.
	 */
	public synchronized void release() {
		for (EntityWorkSpace workSpace : workSpaces.values()) {
			workSpace.close();
		}
		workSpaces.clear();
	}
}
