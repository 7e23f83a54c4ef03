package coldfusion.orm.search;

import coldfusion.util.RB;

/**
 * Thrown when an operation names an entity that has no search metadata.
 */
public class EntityNotIndexableException extends ORMSearchException {

	public EntityNotIndexableException(String entityName, String methodName) {
		super(RB.getString(EntityNotIndexableException.class, "entityNotIndexable", entityName, methodName));
	}
}
