package coldfusion.orm.search.Task;

import coldfusion.orm.search.ORMSearchManager;
import coldfusion.runtime.ListFunc;

import java.util.List;
import java.util.Map;

/**
 * Builds and runs the search task of one entity.
 */
public class SearchQueryHelper {

	/**
	 * @param fieldNames
	 *            fields to search: a list, or a comma separated string; any other value searches
	 *            the fields that the query names
	 */
	public static SearchLuceneTask createSearchTask(String entityName, String query, Object fieldNames, Map options) {
		List<String> fields = null;
		if (fieldNames instanceof List) {
			fields = (List<String>) fieldNames;
		} else if (fieldNames instanceof String) {
			fields = ListFunc.ListToArray((String) fieldNames, ",");
		}
		return new SearchLuceneTask(entityName, new SearchQueryExecutor(query, fields, options));
	}

	public static void executeSearchTask(String entityName, SearchLuceneTask task) {
		task.performTask(ORMSearchManager.getCurrentSearchFactory().getEntityWorkSpace(entityName));
	}
}
