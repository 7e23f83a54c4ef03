/* Stand-in for the host server: the ORM settings of an application. */
package coldfusion.orm;

import java.util.Map;

public class ORMSettings {
    private final Map<String, Object> settings;
    private Object searchSetting;

    public ORMSettings(Map<String, Object> settings) {
        this.settings = settings;
    }

    public boolean isSearchEnabled() {
        Object enabled = settings.get("searchenabled");
        return enabled != null && ("true".equalsIgnoreCase(enabled.toString()) || "yes".equalsIgnoreCase(enabled.toString()));
    }

    public Object getSearchSetting() {
        return searchSetting;
    }

    public void setSearchSetting(Object searchSetting) {
        this.searchSetting = searchSetting;
    }
}
