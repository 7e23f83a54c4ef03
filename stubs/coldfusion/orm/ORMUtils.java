/* Stand-in for the host server: loads entities of the current application on Hibernate's current session. */
package coldfusion.orm;

import coldfusion.filter.FusionContext;
import coldfusion.orm.hibernate.ConfigurationManager;
import coldfusion.runtime.Cast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ORMUtils {
    public static PersistenceManager getPersistenceManager() {
        return new PersistenceManager();
    }

    /**
     * The entities whose id properties have the given string values: the first one or null when
     * unique, else all of them.
     */
    public static Object entityLoad(String entityName, Map<String, Object> idValues, boolean unique) {
        List<PersistentTemplateProxy> matches = new ArrayList<PersistentTemplateProxy>();
        for (PersistentTemplateProxy entity : getPersistenceManager().load(entityName)) {
            boolean match = true;
            for (Map.Entry<String, Object> idValue : idValues.entrySet()) {
                match &= Cast._String(idValue.getValue()).equals(Cast._String(entity.getProperty(idValue.getKey())));
            }
            if (match) {
                matches.add(entity);
            }
        }
        if (unique) {
            return matches.isEmpty() ? null : matches.get(0);
        }
        return matches;
    }

    public static class PersistenceManager {
        public List<PersistentTemplateProxy> load(String entityName) {
            String appName = FusionContext.getCurrent().getApplicationName();
            return ConfigurationManager.getInstance().getConfiguration(appName).getSessionFactory().getCurrentSession()
                    .createQuery("from " + entityName).list();
        }
    }
}
