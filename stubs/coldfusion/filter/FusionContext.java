/* Stand-in for the host server: the request context of the current thread and its application. */
package coldfusion.filter;

import coldfusion.runtime.NeoPageContext;

public class FusionContext {
    private static final ThreadLocal<FusionContext> current = new ThreadLocal<FusionContext>();

    public NeoPageContext pageContext = new NeoPageContext();
    private final String applicationName;
    private final String applicationPath;

    public FusionContext(String applicationName, String applicationPath) {
        this.applicationName = applicationName;
        this.applicationPath = applicationPath;
    }

    public static FusionContext getCurrent() {
        return current.get();
    }

    public static void setCurrent(FusionContext context) {
        current.set(context);
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getApplicationPath() {
        return applicationPath;
    }
}
