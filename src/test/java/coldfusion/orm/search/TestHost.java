/*
 * Every test must call start before anything else and stop after it. The first start builds the
 * shared parts: the application copy, the Hibernate configuration and the index event listener.
 * Later starts skip these because configuration is no longer null. Each start then sets up anew
 * the context, server root, search settings, component metadata, index hierarchy and bound
 * session. The helpers save, entity and count use the session and search factory that start leaves
 * in place. All state is static, so every test class in the JVM shares it.
 */
package coldfusion.orm.search;

import coldfusion.filter.FusionContext;
import coldfusion.orm.ORMSettings;
import coldfusion.orm.PersistentTemplateProxy;
import coldfusion.orm.hibernate.ConfigurationManager;
import coldfusion.orm.hibernate.HibernateConfiguration;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.server.ServiceFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.context.internal.ManagedSessionContext;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.event.service.spi.EventListenerRegistry;

/**
 * Does the host server's part for the tests: one application "shop" over a copy of the test
 * application folder, its Hibernate configuration, and per test a new server root, search settings,
 * the components' metadata and a bound Hibernate session.
 */
public class TestHost {

	public static final String APP = "shop";
	/**
	 * One service serves the whole run because the index event listener is appended to the session
	 * factory only once, on this instance.
	 */
	public static final ORMSearchServiceImpl service = new ORMSearchServiceImpl();
	public static File appDir;
	public static File rootDir;
	public static ORMSettings ormSettings;
	public static HibernateConfiguration configuration;
	/**
	 * ORMSettings keeps this same map, so the "search" entry replaced on each start is seen
	 * through ormSettings too.
	 */
	public static Map<String, Object> ormSettingsMap = new HashMap<String, Object>();
	private static Session session;

	public static void start(String autoIndex) throws Exception {
		if (configuration == null) {
			// Files.walk lists each folder before its contents, and copying a folder creates it
			// empty, so the tree is rebuilt in order. The source root itself maps onto appDir,
			// which REPLACE_EXISTING allows.
			Path source = Paths.get(TestHost.class.getResource("/app").toURI());
			appDir = Files.createTempDirectory("app").toFile();
			try (Stream<Path> files = Files.walk(source)) {
				for (Path file : (Iterable<Path>) files::iterator) {
					Files.copy(file, appDir.toPath().resolve(source.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
				}
			}
			// HibernateConfiguration reads the application name and path from the current context,
			// so the context must be set before it is built.
			FusionContext.setCurrent(new FusionContext(APP, appDir.getPath()));
			ormSettingsMap.put("searchenabled", "true");
			ormSettings = new ORMSettings(ormSettingsMap);
			configuration = new HibernateConfiguration(ormSettings);
			ConfigurationManager.getInstance().setConfiguration(APP, configuration);
			SessionFactory sessionFactory = configuration.getSessionFactory();
			// The listener is inside the first-call block because a second start would otherwise
			// append it to the same registry again.
			service.appendIndexEventListener(((SessionFactoryImplementor) sessionFactory).getServiceRegistry().getService(EventListenerRegistry.class));
		}
		// The context is per thread, so it is set again on each start.
		FusionContext.setCurrent(new FusionContext(APP, appDir.getPath()));
		rootDir = Files.createTempDirectory("root").toFile();
		// An empty server index folder makes the settings fall back to <root>/ormindex/<app>.
		ServiceFactory.setRuntimeService(new RuntimeServiceImpl(rootDir.getPath(), ""));
		ServiceFactory.setOrmSearchService(service);

		Map<String, Object> search = new HashMap<String, Object>();
		search.put("autoindex", autoIndex);
		ormSettingsMap.put("search", search);
		// The same settings object goes to ORMSettings and to the service.
		Object searchSettings = service.getSearchSettings(ormSettingsMap);
		ormSettings.setSearchSetting(searchSettings);
		service.setSearchSettings(searchSettings);
		// Bad is not in this list, which is why tests that write it find it unregistered.
		for (String name : new String[] { "Author", "Book", "Item", "EBook", "Slot" }) {
			service.addCFCSearchMetadata(component(name).getPath(), ormSettings, configuration);
		}
		// This runs after all metadata is added, since the hierarchy links Item to EBook.
		service.buildIndexHierarchyGraph();
		session = configuration.getSessionFactory().openSession();
		// Binding makes this the session that getCurrentSession returns under the "managed"
		// session context, which entity loads use.
		ManagedSessionContext.bind(session);
	}

	public static void stop() {
		// The session is unbound before it is closed. onRollBack then drops index work still
		// pending, and removeSearchFactory releases the index files so the next start gets a fresh
		// factory.
		ManagedSessionContext.unbind(configuration.getSessionFactory());
		session.close();
		service.onRollBack();
		service.removeSearchFactory(new ApplicationScope(APP));
	}

	public static File component(String name) {
		return new File(appDir, "model" + File.separator + name + ".cfc");
	}

	/**
	 * The component name gets the "model." prefix. Properties alternate name and value.
	 */
	public static PersistentTemplateProxy entity(String entityName, Object... properties) {
		PersistentTemplateProxy entity = new PersistentTemplateProxy("model." + entityName);
		for (int i = 0; i < properties.length; i += 2) {
			entity.put((String) properties[i], properties[i + 1]);
		}
		return entity;
	}

	public static Session session() {
		return session;
	}

	/**
	 * Saves the entity in a transaction of its own; the host then calls onCommit.
	 */
	public static PersistentTemplateProxy save(String entityName, Object... properties) {
		PersistentTemplateProxy entity = entity(entityName, properties);
		session.beginTransaction();
		session.save(entityName, entity);
		session.getTransaction().commit();
		return entity;
	}

	public static int count(String entityName, String field, String term) throws Exception {
		// A null field counts every document. TermQuery applies no analysis, so the term must be
		// given in its indexed form, such as "ada" for "Ada".
		Query query = field == null ? new MatchAllDocsQuery() : new TermQuery(new Term(field, term));
		return new IndexSearcher(ORMSearchManager.getCurrentSearchFactory().getEntityWorkSpace(entityName).getIndexReader()).count(query);
	}
}
