/* Stand-in for the host server: its helper that withdraws a bundle's service when the bundle stops. */
package coldfusion.server.felix;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class FelixUtil {
    public static void stopBundle(String bundleName, BundleContext context, ServiceRegistration registration) {
        if (registration != null) {
            registration.unregister();
        }
    }
}
