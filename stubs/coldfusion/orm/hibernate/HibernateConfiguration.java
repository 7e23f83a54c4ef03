/*
 * Stand-in for the host server: the Hibernate configuration of an application, real Hibernate on an
 * in-memory H2 database, built from the *.hbm.xml mappings (dynamic-map entities) under the
 * application folder. Hibernate's current session is the one the host binds with ManagedSessionContext,
 * and the entities it loads are PersistentTemplateProxy instances of their component.
 */
package coldfusion.orm.hibernate;

import coldfusion.filter.FusionContext;
import coldfusion.orm.ORMSettings;
import coldfusion.orm.PersistentTemplateProxy;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.MetadataUtils;
import coldfusion.util.CaseInsensitiveMap;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.hibernate.EmptyInterceptor;
import org.hibernate.EntityMode;
import org.hibernate.SessionFactory;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.mapping.PersistentClass;

public class HibernateConfiguration {
    private final ORMSettings ormSettings;
    private final Metadata metadata;
    private final SessionFactory sessionFactory;
    private final Map<String, String> cfcNameByEntityName = new CaseInsensitiveMap<String>();

    public HibernateConfiguration(ORMSettings ormSettings) throws IOException {
        this.ormSettings = ormSettings;
        FusionContext context = FusionContext.getCurrent();
        MetadataSources sources = new MetadataSources(new StandardServiceRegistryBuilder()
                .applySetting(AvailableSettings.URL, "jdbc:h2:mem:" + context.getApplicationName() + ";DB_CLOSE_DELAY=-1")
                .applySetting(AvailableSettings.HBM2DDL_AUTO, "create")
                .applySetting(AvailableSettings.CURRENT_SESSION_CONTEXT_CLASS, "managed")
                .build());
        List<File> components = new ArrayList<File>();
        // Hibernate mappings come only from the *.hbm.xml files under the application folder. Real
        // ColdFusion ORM also generates mappings from the properties of persistent components.
        // Here a component without a mapping file gets no entity binding, and at 719 it is left
        // out of cfcNameByEntityName.
        try (Stream<Path> files = Files.walk(new File(context.getApplicationPath()).toPath())) {
            for (Path path : (Iterable<Path>) files::iterator) {
                if (path.toString().endsWith(".hbm.xml")) {
                    sources.addFile(path.toFile());
                } else if (path.toString().endsWith(".cfc")) {
                    components.add(path.toFile());
                }
            }
        }
        metadata = sources.buildMetadata();

        for (File component : components) {
            AttributeCollection cfc = (AttributeCollection) MetadataUtils.getBasicComponentMetadata(component, context.pageContext, null);
            String entityName = (String) cfc.get("entityname");
            if (entityName == null) {
                entityName = component.getName().substring(0, component.getName().length() - ".cfc".length());
            }
            if (metadata.getEntityBinding(entityName) != null) {
                cfcNameByEntityName.put(entityName, (String) cfc.get("name"));
            }
        }

        sessionFactory = metadata.getSessionFactoryBuilder().applyInterceptor(new EmptyInterceptor() {
            public Object instantiate(String entityName, EntityMode entityMode, Serializable id) {
                PersistentTemplateProxy entity = new PersistentTemplateProxy(cfcNameByEntityName.get(entityName));
                entity.put(getHibernatePersistenceClass(entityName).getIdentifierProperty().getName(), id);
                return entity;
            }
        }).build();
    }

    /**
     * The entity name of a component: its entityname attribute, else its file name; null when no
     * mapping holds that entity.
     */
    public String getEntityName(String cfcName) {
        for (Map.Entry<String, String> entry : cfcNameByEntityName.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(cfcName)) {
                return entry.getKey();
            }
        }
        return null;
    }

    public PersistentClass getHibernatePersistenceClass(String entityName) {
        return metadata.getEntityBinding(entityName);
    }

    public ORMSettings getORMSettings() {
        return ormSettings;
    }

    public SessionFactory getSessionFactory() {
        return sessionFactory;
    }
}
