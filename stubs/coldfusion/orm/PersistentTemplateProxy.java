/* Stand-in for the host server: an instance of a persistent component. */
package coldfusion.orm;

import coldfusion.runtime.TemplateProxy;

public class PersistentTemplateProxy extends TemplateProxy {
    public PersistentTemplateProxy(String name) {
        super(name, null);
    }

    public Object getProperty(String propertyName) {
        return get(propertyName);
    }
}
