/*
 * Checks that the bundle activator, called directly against a running Felix framework, registers
 * an ORMSearchServiceImpl as the ORMSearchService on start and withdraws it on stop.
 */
package coldfusion.orm.search;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import coldfusion.orm.search.activator.Activator;
import coldfusion.server.ORMSearchService;

import java.nio.file.Files;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

public class ActivatorTest {

	@Test
	public void startPublishesTheServiceAndStopWithdrawsIt() throws Exception {
		// A fresh temporary storage folder keeps Felix from reusing a cache left by another run.
		Framework framework = new FrameworkFactory().newFramework(Map.of(Constants.FRAMEWORK_STORAGE,
				Files.createTempDirectory("felix").toString()));
		framework.start();
		BundleContext context = framework.getBundleContext();
		// The activator is not installed as a bundle; it runs against the system bundle's context.
		Activator activator = new Activator();

		activator.start(context);
		assertTrue(context.getService(context.getServiceReference(ORMSearchService.class.getName())) instanceof ORMSearchServiceImpl);
		activator.stop(context);
		// A null reference shows that stop unregistered the service.
		assertNull(context.getServiceReference(ORMSearchService.class.getName()));

		framework.stop();
		framework.waitForStop(0);
	}
}
