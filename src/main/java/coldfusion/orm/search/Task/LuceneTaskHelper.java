package coldfusion.orm.search.Task;

import coldfusion.orm.search.ORMSearchManager;

/**
 * Runs a task on the workspace of its entity.
 */
public class LuceneTaskHelper {

	public static void performLuceneTask(LuceneTask task) {
		task.performTask(ORMSearchManager.getCurrentSearchFactory().getEntityWorkSpace(task.getEntityName()));
	}
}
