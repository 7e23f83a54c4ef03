/* Stand-in for the host server: its registry of services, filled by the host. */
package coldfusion.server;

import coldfusion.runtime.RuntimeServiceImpl;

public class ServiceFactory {
    private static RuntimeServiceImpl runtimeService;
    private static ORMSearchService ormSearchService;

    public static RuntimeServiceImpl getRuntimeService() {
        return runtimeService;
    }

    public static void setRuntimeService(RuntimeServiceImpl service) {
        runtimeService = service;
    }

    public static ORMSearchService getOrmSearchService() {
        return ormSearchService;
    }

    public static void setOrmSearchService(ORMSearchService service) {
        ormSearchService = service;
    }
}
