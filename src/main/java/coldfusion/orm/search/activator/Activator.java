/*
 * Registers a new ORMSearchServiceImpl as the OSGi ORMSearchService when the bundle starts, and
 * passes the saved registration to FelixUtil on stop.
 */
package coldfusion.orm.search.activator;

import coldfusion.orm.search.ORMSearchServiceImpl;
import coldfusion.server.ORMSearchService;
import coldfusion.server.felix.FelixUtil;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator
{
    private ServiceRegistration serviceReg;

    public void start(BundleContext context) {
        try {

            // Throwables are only printed, so a failed registration leaves serviceReg null for
            // stop.
            serviceReg = context.registerService(ORMSearchService.class.getName(), new ORMSearchServiceImpl(), null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void stop(BundleContext context) {
        FelixUtil.stopBundle("ormsearch", context, serviceReg);
    }

}
