/* Stand-in for the host server: the service interface under which the host finds the search module. */
package coldfusion.server;

import coldfusion.runtime.ApplicationScope;

import java.util.Map;

public interface ORMSearchService {
    Object getSearchSettings(Map<String, Object> ormSettings);

    void setSearchSettings(Object ormsearchSettings);

    boolean isAutoIndex(Object ormsearchSettings);

    String getLanguage(Object ormsearchSettings);

    Object getSearchManager();

    void onFlush();

    void ORMIndex();

    void ORMIndex(Object entityName);

    void ORMIndexPurge();

    void ORMIndexPurge(String entityName);

    Object ORMSearch(String query, String entityName);

    Object ORMSearch(String query, String entityName, Object fieldNames);

    Object ORMSearch(String query, String entityName, Object fieldNames, Map options);

    Object ORMSearchOffline(String query, String entityName, Object fieldTobeSelected);

    Object ORMSearchOffline(String query, String entityName, Object fieldTobeSelected, Object fieldNames);

    Object ORMSearchOffline(String query, String entityName, Object fieldTobeSelected, Object fieldNames, Map options);

    void appendIndexEventListener(Object eventListenerRegistry);

    void addCFCSearchMetadata(String pathToCFC, Object ormSettings, Object hibernateConf);

    void buildIndexHierarchyGraph();

    void onCommit();

    void onRollBack();

    void onPageRequestEnd(Throwable t);

    void onRequestEnd();

    void removeSearchFactory(ApplicationScope app);
}
