/*
 * Stands in for the host server around a single ORM transaction. It boots Apache Felix in a fresh
 * folder under the given server root, installs and starts the search bundle, and takes its
 * ORMSearchService from the service registry. It then registers that service and the ORM settings
 * with the host runtime, loads search metadata for Author and Book, and hooks index listeners into
 * Hibernate. It saves one author and two books, calls onCommit, and counts the documents in each
 * entity's index folder. Finally it releases the search state and shuts everything down in reverse
 * order.
 */
import coldfusion.filter.FusionContext;
import coldfusion.orm.ORMSettings;
import coldfusion.orm.PersistentTemplateProxy;
import coldfusion.orm.hibernate.ConfigurationManager;
import coldfusion.orm.hibernate.HibernateConfiguration;
import coldfusion.orm.search.ORMSearchManager;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.server.ORMSearchService;
import coldfusion.server.ServiceFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.felix.framework.FrameworkFactory;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.store.FSDirectory;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.context.internal.ManagedSessionContext;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.event.service.spi.EventListenerRegistry;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * Plays the host server: starts Apache Felix with the search bundle, takes its ORMSearchService from
 * the service registry and calls it as the host does around one ORM transaction.
 * Arguments: the bundle jar, the application folder, a folder for the server root.
 */
public class HostExample {
    private static final Logger hibernateLog = Logger.getLogger("org.hibernate");

    public static void main(String[] args) throws Exception {
        // Only severe Hibernate log records are shown, so the printed lines stay readable.
        hibernateLog.setLevel(Level.SEVERE);
        File appDir = new File(args[1]);
        // A new temporary folder under the given root is made on each run, so Felix's cache and
        // the index folders never hold data from an earlier run.
        Path rootDir = Files.createTempDirectory(Files.createDirectories(Path.of(args[2])), "root");

        Map<String, String> config = new HashMap<String, String>();
        config.put(Constants.FRAMEWORK_STORAGE, rootDir.resolve("felix-cache").toString());
        // Boot delegation of every package, with the application class loader as parent, makes the
        // bundle load host classes from the application class path. Without it the service the
        // bundle registers would not be castable to this class's ORMSearchService type.
        config.put(Constants.FRAMEWORK_BOOTDELEGATION, "*");
        config.put(Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_APP);
        Framework framework = new FrameworkFactory().newFramework(config);
        framework.start();
        BundleContext context = framework.getBundleContext();
        Bundle bundle = context.installBundle(new File(args[0]).toURI().toString());
        bundle.start();
        // This relies on bundle.start having already registered the service.
        ORMSearchService service = (ORMSearchService) context.getService(context.getServiceReference(ORMSearchService.class.getName()));
        System.out.println("Service taken from the registry: " + service.getClass().getName() + ", from bundle " + bundle.getSymbolicName());

        // The runtime service is built on the temporary root, which is where the index folders
        // opened further down are expected, under ormindex.
        ServiceFactory.setRuntimeService(new RuntimeServiceImpl(rootDir.toString(), ""));
        ServiceFactory.setOrmSearchService(service);
        FusionContext.setCurrent(new FusionContext("bookshop", appDir.getPath()));
        Map<String, Object> search = new HashMap<String, Object>();
        search.put("autoindex", "true");
        search.put("language", "english");
        Map<String, Object> ormSettingsMap = new HashMap<String, Object>();
        ormSettingsMap.put("searchenabled", "true");
        ormSettingsMap.put("search", search);
        ORMSettings ormSettings = new ORMSettings(ormSettingsMap);
        HibernateConfiguration configuration = new HibernateConfiguration(ormSettings);
        ConfigurationManager.getInstance().setConfiguration("bookshop", configuration);

        // The search settings object is derived from the same map that built ormSettings. It is
        // then stored both in the ORM settings and in the service.
        Object searchSettings = service.getSearchSettings(ormSettingsMap);
        ormSettings.setSearchSetting(searchSettings);
        service.setSearchSettings(searchSettings);
        System.out.println("Search settings: autoindex " + service.isAutoIndex(searchSettings) + ", language " + service.getLanguage(searchSettings));
        for (String entityName : new String[] { "Author", "Book" }) {
            // Each entity's CFC file is read from the application folder.
            service.addCFCSearchMetadata(new File(appDir, entityName + ".cfc").getPath(), ormSettings, configuration);
            System.out.println("Search metadata registered for " + entityName + ": " + ORMSearchManager.isEntityIndexable(entityName));
        }
        // Called only after both entities' metadata is registered, so the index hierarchy covers
        // both of them.
        service.buildIndexHierarchyGraph();
        SessionFactory sessionFactory = configuration.getSessionFactory();
        // Appending to this factory's EventListenerRegistry is what lets the saves below reach the
        // search listeners.
        service.appendIndexEventListener(((SessionFactoryImplementor) sessionFactory).getServiceRegistry().getService(EventListenerRegistry.class));

        Session session = sessionFactory.openSession();
        // Binding makes this session the current session of its factory until the unbind near the
        // end.
        ManagedSessionContext.bind(session);
        session.beginTransaction();
        PersistentTemplateProxy author = new PersistentTemplateProxy("Author");
        author.put("name", "Ada Lovelace");
        session.save("Author", author);
        // Prices are strings parsed at the put below: "12.5" becomes 12.5 and "8" becomes 8.0.
        String[][] books = { { "Notes on the Analytical Engine", "How the engine computes Bernoulli numbers", "12.5" },
                { "Sketch of the Engine", "A translation with notes", "8" } };
        for (String[] values : books) {
            PersistentTemplateProxy book = new PersistentTemplateProxy("Book");
            book.put("title", values[0]);
            book.put("summary", values[1]);
            book.put("price", Double.valueOf(values[2]));
            book.put("author", author);
            session.save("Book", book);
        }
        session.getTransaction().commit();
        // Index work queued during the transaction is applied only here, after the database
        // commit.
        service.onCommit();
        System.out.println("Saved 1 author and 2 books in a transaction, then onCommit");
        for (String entityName : new String[] { "Author", "Book" }) {
            // For example, Book's index is read from root/ormindex/bookshop/Book.
            Path indexDir = rootDir.resolve("ormindex").resolve("bookshop").resolve(entityName);
            try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(indexDir))) {
                // numDocs counts only live documents, so deleted ones would not show.
                System.out.println(entityName + " index holds " + reader.numDocs() + " documents");
            }
        }

        try {
            // A RuntimeException here is printed instead of ending the run, so the cleanup below
            // still happens.
            service.ORMSearch("title:engine", "Book");
        } catch (RuntimeException e) {
            System.out.println("ORMSearch refused by the edition check: " + e.getMessage());
        }

        // Passing null reports a page end with no error.
        service.onPageRequestEnd(null);
        service.removeSearchFactory(new ApplicationScope("bookshop"));
        // Unbinding comes before closing the session and its factory, so no closed session stays
        // bound.
        ManagedSessionContext.unbind(sessionFactory);
        session.close();
        sessionFactory.close();
        bundle.stop();
        // Prints whether a reference to the service can still be found after the bundle has
        // stopped.
        System.out.println("Bundle stopped; service still registered: " + (context.getServiceReference(ORMSearchService.class.getName()) != null));
        framework.stop();
        // A timeout of 0 waits until the framework has fully stopped.
        framework.waitForStop(0);
    }
}
