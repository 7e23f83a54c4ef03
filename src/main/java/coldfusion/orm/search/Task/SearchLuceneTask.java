package coldfusion.orm.search.Task;

import coldfusion.orm.search.ORMSearchException;
import coldfusion.orm.search.core.EntityWorkSpace;
import coldfusion.util.RB;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Runs a search query on the index of one entity and hands its results on.
 */
public class SearchLuceneTask extends LuceneTask {

	private SearchQueryExecutor queryExecutor;

	public SearchLuceneTask(String entityName, SearchQueryExecutor queryExecutor) {
		super(entityName, null);
		this.queryExecutor = queryExecutor;
	}

	public void performTask(EntityWorkSpace workSpace) {
		try {
			queryExecutor.executeQuery(workSpace);
		} catch (IOException e) {
			throw new ORMSearchException(RB.getString(this, "searchTaskFailed", entityName), e);
		}
	}

	/**
	 * @return matching entities, loaded, with score and context
	 */
	public Map getResult() {
		return queryExecutor.getResult();
	}

	/**
	 * @return stored values of the selected fields of the matching documents
	 */
	public Map getOfflineResult(List<String> fieldsTobeSelected) {
		return queryExecutor.getOfflineResult(fieldsTobeSelected);
	}
}
