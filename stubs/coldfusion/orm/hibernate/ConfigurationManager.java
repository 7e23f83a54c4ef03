/* Stand-in for the host server: the Hibernate configuration of each application, set by the host. */
package coldfusion.orm.hibernate;

import coldfusion.util.CaseInsensitiveMap;

import java.util.Map;

public class ConfigurationManager {
    private static final ConfigurationManager instance = new ConfigurationManager();

    private final Map<String, HibernateConfiguration> configurations = new CaseInsensitiveMap<HibernateConfiguration>();

    public static ConfigurationManager getInstance() {
        return instance;
    }

    public HibernateConfiguration getConfiguration(String appName) {
        return configurations.get(appName);
    }

    public void setConfiguration(String appName, HibernateConfiguration configuration) {
        configurations.put(appName, configuration);
    }
}
