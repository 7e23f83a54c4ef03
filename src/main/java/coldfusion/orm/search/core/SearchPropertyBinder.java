/*
 * Builds CFCSearchMetadata for one ORM entity component by combining the component's metadata
 * attributes with its Hibernate mapping. The public constructor loads basic metadata from a file
 * path and resolves the entity name; for an indexable entity, buildCFCSearchMetadata then records
 * component-level settings, merges persistent properties from the extends chain into a cloned
 * metadata copy, and turns each indexable, stored or identifier property into an ID, plain or
 * relation field. For a one-to-one or many-to-one target, a second binder is built on the target's
 * metadata and its result is registered with the current search factory. Bad attribute values
 * raise AttributeValidationException; load failures raise CFCLoadException.
 */
package coldfusion.orm.search.core;

import coldfusion.filter.FusionContext;
import coldfusion.orm.ORMSettings;
import coldfusion.orm.hibernate.HibernateConfiguration;
import coldfusion.orm.search.ORMSearchManager;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.Cast;
import coldfusion.runtime.MetadataUtils;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TemplateProxyFactory;
import coldfusion.server.ORMSearchService;
import coldfusion.server.ServiceFactory;
import coldfusion.util.CaseInsensitiveMap;
import coldfusion.util.Key;
import coldfusion.util.RB;
import coldfusion.util.RuntimeWrapper;
import coldfusion.vfs.VFSFileFactory;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.hibernate.mapping.Component;
import org.hibernate.mapping.KeyValue;
import org.hibernate.mapping.ManyToOne;
import org.hibernate.mapping.OneToOne;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Property;
import org.hibernate.mapping.SimpleValue;
import org.hibernate.mapping.ToOne;
import org.hibernate.mapping.Value;

public class SearchPropertyBinder {

    /**
     * Consulted only for the default search language when the component sets none.
     */
    private ORMSettings ormSettings;

    /**
     * Swapped for its clone() the first time parent properties are merged, and the merged property
     * array is put into that copy.
     */
    private AttributeCollection metadata;
    private String cfcName;
    /**
     * Stays null when the component is not a mapped entity, or is neither indexable nor a referred
     * component.
     */
    private CFCSearchMetadata cfcSmd;

    /**
     * Dotted prefix of cfcName, used to qualify bare parent and target names; null when cfcName
     * has no dot.
     */
    private String cfcpackage;
    private String entityName;
    private static final String EXTENDS = "EXTENDS";

    // if CFC is processed to read metadata of related CFC
    private boolean referredCFC = false;
    /**
     * Left null by the private constructor, and buildProperty checks it before building relation
     * fields.
     */
    private HibernateConfiguration hibernateConf;

    /**
     * For this ormType, tokenizing defaults to off and an explicit on value is rejected.
     */
    private static final String DATE = "date";

    // set true if metadata object is cloned.
    private boolean metadataCloned = false;

    /**
     * Allowed indexstore values after lower-casing, so "Compressed" passes and "maybe" fails.
     */
    private static Set<String> storeOptions = new HashSet<String>();

    static {
        storeOptions.add("no");
        storeOptions.add("yes");
        storeOptions.add("compressed");
        storeOptions.add("false");
        storeOptions.add("true");
    }


    /**
     * Reads the page context of the current FusionContext, so it must run on a request thread. Any
     * failure while loading metadata is rethrown wrapped in RuntimeWrapper.
     */
    public SearchPropertyBinder(String pathToCFC, ORMSettings ormSettings, HibernateConfiguration hibernateConf) {
        this.ormSettings = ormSettings;
        this.hibernateConf = hibernateConf;

        NeoPageContext pageContext = FusionContext.getCurrent().pageContext;
        try {
            this.metadata = (AttributeCollection) MetadataUtils.getBasicComponentMetadata(VFSFileFactory.getFileObject(pathToCFC), pageContext, null);
        } catch (Throwable throwable) {
            throw new RuntimeWrapper(throwable);
        }

        cfcName = (String) this.metadata.get("name");
        entityName = hibernateConf.getEntityName(cfcName);

        // Not mapped as a Hibernate entity: cfcSmd stays null and isIndexable returns false.
        if (entityName == null) {
            return;
        }

        PersistentClass hibernatePersistentClass = hibernateConf.getHibernatePersistenceClass(entityName);

        // For example, "models.shop.Order" gives cfcpackage "models.shop", while "Order" leaves it
        // null.
        int lastIndex = cfcName.lastIndexOf('.');
        if (lastIndex != -1) {
            cfcpackage = cfcName.substring(0, lastIndex);
        }

        buildCFCSearchMetadata(hibernatePersistentClass);
    }


    // used in case of referred entity; the hibernate configuration is not kept, so relations are not followed further
    private SearchPropertyBinder(AttributeCollection metadata, ORMSettings ormSettings, HibernateConfiguration hibernateConf) {
        this.ormSettings = ormSettings;
        this.metadata = metadata;
        cfcName = (String) metadata.get("name");
        entityName = hibernateConf.getEntityName(cfcName);

        if (entityName == null) {
            return;
        }

        PersistentClass hibernatePersistentClass = hibernateConf.getHibernatePersistenceClass(entityName);

        int lastIndex = cfcName.lastIndexOf('.');
        if (lastIndex != -1) {
            cfcpackage = cfcName.substring(0, lastIndex);
        }
        // Set before building so that buildCFCSearchMetadata proceeds even if the target is not
        // marked indexable.
        referredCFC = true;
        buildCFCSearchMetadata(hibernatePersistentClass);
    }

    /**
     * True only for a mapped entity whose indexable attribute is "true" or "yes", in any case; a
     * missing attribute gives false.
     */
    public boolean isIndexable() {

        if (entityName == null) {
            return false;
        }

        String indexableStr = (String) metadata.get("indexable");
        return getBooleanValue(indexableStr, false);
    }

    /**
     * A property counts when its indexable attribute is missing or casts to true. A property with
     * no indexable attribute makes this true, yet readProperties skips it unless it is stored or
     * an identifier.
     */
    public boolean hasIndexableField() {

        Object[] props = (Object[]) metadata.get("properties");

        if (props == null) {
            return false;
        }

        for (Object prop : props) {
            AttributeCollection attr = (AttributeCollection) prop;
            String indexableStr = (String) attr.get("indexable");

            if (indexableStr == null || Cast._boolean(indexableStr)) {
                return true;
            }
        }

        return false;
    }

    public synchronized CFCSearchMetadata getCFCSearchMetadata() {
        return cfcSmd;
    }

    /**
     * Parent properties are merged before hasIndexableField runs, so inherited indexable
     * properties count. A component with none gets metadata holding only its component-level
     * settings.
     */
    private CFCSearchMetadata buildCFCSearchMetadata(PersistentClass hibernatePersistentClass) {

        if (!isIndexable() && !referredCFC) {
            return null;
        }

        // Non-null only when the mapped entity extends another mapped entity.
        PersistentClass parentPersistentClass = hibernatePersistentClass.getSuperclass();
        cfcSmd = new CFCSearchMetadata();

        if (parentPersistentClass != null) { // set only if entity extends some entity
            cfcSmd.setParentEntityName(parentPersistentClass.getEntityName());
        }

        readCFCData();
        readPropertiesFromParentClass(metadata);
        // if no index-able property on CFC, its properties are not read
        if (!hasIndexableField()) {
            return cfcSmd;
        }

        readProperties(hibernatePersistentClass);
        return cfcSmd;
    }

    private void readCFCData() {

        cfcSmd.setCfcName(cfcName);
        cfcSmd.setEntityName(entityName);

        // A missing or empty indexlanguage falls back to the search service's language for the ORM
        // search settings. Without a service or settings, the value stays as read.
        String language = (String) metadata.get("indexlanguage");
        if (language == null || language.length() == 0) {
            ORMSearchService ormSearchService = ServiceFactory.getOrmSearchService();
            if (ormSearchService != null) {
                Object searchSettings = ormSettings.getSearchSetting();

                if (searchSettings != null) {
                    language = ormSearchService.getLanguage(searchSettings);
                }
            }
        }

        cfcSmd.setLanguage(language);

        // A missing autoindex means true; any value other than "true" or "yes" means false.
        String autoIndex = (String) metadata.get("autoindex");
        // default true
        cfcSmd.setAutoIndex(getBooleanValue(autoIndex, true));
    }

    // traverse hierarchy and merge the persistent properties of parent CFCs
    private void readPropertiesFromParentClass(AttributeCollection childMetadata) {

        // Walks up one parent per call and ends at a component with no parent or at the base
        // component.
        AttributeCollection parentMetadata = getParentMetadata(childMetadata);
        if (parentMetadata == null) return;

        String parentCFCName = (String) parentMetadata.get("NAME");
        // Do not read metadata from component
        if ("WEB-INF.cftags.component".equalsIgnoreCase(parentCFCName)) {
            return;
        }

        Object[] parentPropertiesArray = (Object[]) parentMetadata.get("properties");

        // A parent without properties leaves metadata as it is, and the walk goes on to that
        // parent's own parent.
        if (parentPropertiesArray == null || parentPropertiesArray.length == 0) {
            readPropertiesFromParentClass(parentMetadata);
            return;
        }

        // Keyed by name without case: parent properties go in first, then the current merged list
        // overwrites them. So the nearest definition wins; a child "name" replaces a parent
        // "Name".
        Map<String, Map> mergedProps = new CaseInsensitiveMap();

        for (int i = 0; i < parentPropertiesArray.length; i++) {
            Map<String, String> parentProperties = (Map) parentPropertiesArray[i];
            String propsName = parentProperties.get("name");
            String persistentStr = parentProperties.get("persistent");
            // A parent property is kept when persistent is missing, "true" or "yes"; the child's
            // own properties are kept whatever their persistent value.
            if (persistentStr == null || "true".equalsIgnoreCase(persistentStr) || "yes".equalsIgnoreCase(persistentStr)) {
                mergedProps.put(propsName, parentProperties);
            }
        }

        Object[] propsArray = (Object[]) metadata.get("properties");

        if (propsArray != null && propsArray.length > 0) {
            for (int i = 0; i < propsArray.length; i++) {
                Map<String, String> properties = (Map) propsArray[i];
                String propsName = properties.get("name");
                mergedProps.put(propsName, properties);
            }
        }

        Object[] mergedPropsArray = mergedProps.values().toArray();

        // Cloned only once, so deeper levels keep writing into the same copy.
        if (!metadataCloned) {
            try {
                metadata = (AttributeCollection) metadata.clone();
                metadataCloned = true;
            } catch (CloneNotSupportedException e) {
            }
        }

        metadata.put(Key.PROPERTIES, mergedPropsArray);
        readPropertiesFromParentClass(parentMetadata);
    }

    /**
     * EXTENDS holds either already-resolved metadata or a component name. A name is
     * package-qualified and loaded, and a load failure becomes CFCLoadException naming both parent
     * and child.
     */
    private AttributeCollection getParentMetadata(AttributeCollection metadata) {
        Object parentMetaDataObj = metadata.get(EXTENDS);

        if (parentMetaDataObj == null) {
            return null;
        }

        // parent metadata is already resolved
        if (parentMetaDataObj instanceof AttributeCollection) {
            return (AttributeCollection) parentMetaDataObj;
        }

        String parentCFCName = getQualifiedCFCName((String) parentMetaDataObj);
        try {
            TemplateProxy parentCFC = TemplateProxyFactory.createTemplateProxyForMetaData(parentCFCName, FusionContext.getCurrent().pageContext, null);
            return (AttributeCollection) parentCFC.getRuntimeMetadata();
        } catch (Throwable th) {
            throw new CFCLoadException(th, RB.getString(this, "parentCFCLoadError", parentCFCName, cfcName));
        }
    }

    /**
     * Names with a dot are used unchanged. Example: "Customer" in package "models.shop" becomes
     * "models.shop.Customer".
     */
    private String getQualifiedCFCName(final String cfcName) {

        String cfcNameQ = cfcName;
        if (cfcName.indexOf('.') == -1 && cfcpackage != null) {

            cfcNameQ = cfcpackage + '.' + cfcName;
        }

        return cfcNameQ;
    }

    private void readProperties(PersistentClass hibernatePersistentClass) {

        Object[] propsArray = (Object[]) metadata.get("properties");

        // Collects identifier names: every property of a composite id, or the single identifier
        // property of a simple id.
        HashSet<String> identifierPropertySet = new HashSet<String>();
        KeyValue identifierProperties = hibernatePersistentClass.getIdentifier();
        if (identifierProperties instanceof Component) {
            Iterator identifierIterator = ((Component) identifierProperties).getPropertyIterator();
            while (identifierIterator.hasNext()) {
                Property property = (Property) identifierIterator.next();
                identifierPropertySet.add(property.getName());
            }
        } else if (identifierProperties instanceof SimpleValue) {
            String propName = hibernatePersistentClass.getIdentifierProperty().getName();
            identifierPropertySet.add(propName);
        }


        // propsArray is non-null here because hasIndexableField returned true, and that method
        // returns false when the array is null.
        for (Object o : propsArray) {

            Map<String, String> prop = (Map) o;

            String indexableStr = prop.get("indexable");
            String storeStr = prop.get("indexstore");

            // A property is built when indexable is "true" or "yes", when indexstore is present
            // with any value, or when it is an identifier.
            if (getBooleanValue(indexableStr, false) || storeStr != null || identifierPropertySet.contains(prop.get("name"))) {
                buildProperty(prop, hibernatePersistentClass, identifierPropertySet);
            }
        }
    }

    /**
     * Identifier properties become ID fields without a mapping lookup. ToOne is tested before
     * SimpleValue because Hibernate's ToOne extends SimpleValue; any other kind of value, such as
     * a collection, adds nothing.
     */
    private void buildProperty(Map<String, String> prop, PersistentClass hibernatePersistentClass, Set identifierPropertySet) {
        String propName = prop.get("name");

        if (identifierPropertySet.contains(propName)) {
            cfcSmd.addIndexableIDField(createIndexableIDField(prop));
        } else {
            Property property = hibernatePersistentClass.getProperty(propName);
            Value propertyValue = property.getValue();

            if (propertyValue instanceof ToOne) {
                if (hibernateConf != null) {
                    cfcSmd.addIndexableRelationField(createIndexableRelationField(prop, hibernatePersistentClass));
                }
            } else if (propertyValue instanceof SimpleValue) {
                IndexableField field = createIndexableField(prop);
                // The Hibernate type name, not the ormType attribute, is stored as the field type.
                field.setType(propertyValue.getType().getName());
                cfcSmd.addIndexableField(field);
            }
        }
    }

    /**
     * indexfieldname defaults to the property name when it is missing or empty.
     */
    private IndexableField createIndexableField(Map<String, String> props) {
        IndexableField field = new IndexableField();

        String name = props.get("name");
        field.setName(name);
        field.setIndexable(getBooleanValue(props.get("indexable"), false));
        String fieldName = props.get("indexfieldname");

        if (fieldName == null || fieldName.length() == 0) {
            fieldName = name;
        }
        field.setIndexFieldName(fieldName);

        String indexTokenizerStr = props.get("indextokenize");
        String type = props.get("ormType");

        // For ormType "date", a missing indextokenize gives false and "yes" throws. For other
        // types a missing value gives true, and "maybe" gives false.
        boolean defaultValue = !DATE.equals(type);
        boolean tokenize = getBooleanValue(indexTokenizerStr, defaultValue);

        if (DATE.equals(type) && tokenize) {
            throw new AttributeValidationException(RB.getString(this, "invalidTokenizeForDate", tokenize, fieldName));
        }
        field.setIndextokenize(tokenize);


        String indexStore = props.get("indexstore");
        if (indexStore == null) {
            // Plain fields are not stored unless indexstore says so.
            indexStore = "no";
        }

        indexStore = indexStore.toLowerCase();
        if (!storeOptions.contains(indexStore)) {
            throw new AttributeValidationException(RB.getString(this, "invalidStore", indexStore, fieldName));
        }
        field.setIndexStore(indexStore);

        // Parsed as a float: "1.5" gives 1.5, "high" throws AttributeValidationException, and an
        // empty string leaves the boost unset.
        String boost = props.get("indexboost");
        if (boost != null && boost.length() > 0) {
            try {
                float boostValue = Float.parseFloat(boost);
                field.setBoost(boostValue);
            } catch (RuntimeException ex) {
                throw new AttributeValidationException(RB.getString(this, "invalidBoostForField", boost, fieldName));
            }
        }

        String language = props.get("indexlanguage");
        // A field language is set only when it differs, ignoring case, from the component
        // language.
        if (language != null && (!language.equalsIgnoreCase(cfcSmd.getLanguage()))) {
            field.setLanguage(language);
        }

        return field;
    }

    /**
     * Follows createIndexableField, except indexstore defaults to "yes" and "no" or "false" is
     * rejected, so identifier values are always stored.
     */
    private IndexableField createIndexableIDField(Map<String, String> props) {
        IndexableField field = new IndexableField();

        String name = props.get("name");
        field.setName(name);

        String fieldName = props.get("indexfieldname");
        if (fieldName == null || fieldName.length() == 0) {
            fieldName = name;
        }
        field.setIndexFieldName(name);

        String indexTokenizerStr = props.get("indextokenize");
        String type = props.get("ormType");
        boolean defaultValue = !DATE.equals(type);
        boolean tokenize = getBooleanValue(indexTokenizerStr, defaultValue);
        if (DATE.equals(type) && tokenize) {
            throw new AttributeValidationException(RB.getString(this, "invalidTokenizeForDate", tokenize, fieldName));
        }
        field.setIndextokenize(tokenize);

        String indexStore = props.get("indexstore");
        if (indexStore == null) {
            indexStore = "yes";
        }

        indexStore = indexStore.toLowerCase();
        if (!storeOptions.contains(indexStore)) {
            throw new AttributeValidationException(RB.getString(this, "invalidStore", indexStore, name, cfcName));
        }

        if (indexStore.equals("no") || indexStore.equals("false")) {
            throw new AttributeValidationException(RB.getString(this, "invalidStoreForPK", name, cfcName));
        }
        field.setIndexStore(indexStore);

        String boost = props.get("indexboost");
        if (boost != null && boost.length() > 0) {
            try {
                float boostValue = Float.parseFloat(boost);
                field.setBoost(boostValue);
            } catch (RuntimeException ex) {
                throw new AttributeValidationException(RB.getString(this, "invalidBoostForField", boost, fieldName));
            }
        }

        String language = props.get("indexlanguage");
        if (language != null && (!language.equalsIgnoreCase(cfcSmd.getLanguage()))) {
            field.setLanguage(language);
        }

        return field;
    }

    /**
     * Relation properties must not set indextokenize, indexstore, indexboost or indexlanguage, and
     * must name a target in cfc. Each breach throws AttributeValidationException.
     */
    private IndexableRelationField createIndexableRelationField(Map<String, String> props, PersistentClass hibernatePersistentClass) {
        IndexableRelationField field = new IndexableRelationField();

        String name = props.get("name");
        field.setName(name);

        String fieldName = props.get("indexfieldname");
        if (fieldName == null || fieldName.length() == 0) {
            fieldName = name;
        }
        field.setIndexFieldName(fieldName);

        String indexTokenizerStr = props.get("indextokenize");
        if (getBooleanValue(indexTokenizerStr, false)) {
            throw new AttributeValidationException(RB.getString(this, "invalidTokenizeForRelation", name, cfcName));
        }

        String indexStore = props.get("indexstore");
        if (indexStore != null && indexStore.length() > 0) {
            throw new AttributeValidationException(RB.getString(this, "invalidStoreForRelation", name, cfcName));
        }

        String boost = props.get("indexboost");
        if (boost != null && boost.length() > 0) {
            throw new AttributeValidationException(RB.getString(this, "invalidBoostForRelation", name, cfcName));
        }

        String language = props.get("indexlanguage");
        if (language != null && language.length() > 0) {
            throw new AttributeValidationException(RB.getString(this, "invalidLanguageForRelation", name, cfcName));
        }

        String targetedCFCName = props.get("cfc");
        if (targetedCFCName == null || targetedCFCName.length() == 0) {
            throw new AttributeValidationException(RB.getString(this, "invalidTargetedCFCNameForRelation", name, cfcName));
        }

        // The target is loaded before the mapping lookup, so a load failure throws even when the
        // property is absent from the mapping.
        targetedCFCName = getQualifiedCFCName(targetedCFCName);
        AttributeCollection referredCFCMetadata;
        try {
            TemplateProxy referredCFC = TemplateProxyFactory.createTemplateProxyForMetaData(targetedCFCName, FusionContext.getCurrent().pageContext, null);
            referredCFCMetadata = (AttributeCollection) referredCFC.getRuntimeMetadata();
        } catch (Throwable th) {
            throw new CFCLoadException(th, RB.getString(this, "relationshipCFCLoadError", targetedCFCName, cfcName));
        }

        Property property = hibernatePersistentClass.getProperty(name);
        // With no mapped property, the field is returned without a target component or relation
        // type.
        if (property == null) {
            return field;
        }

        Value propertyValue = property.getValue();
        // One-to-one sets relation type 1 and many-to-one sets 3; the referenced entity name is
        // qualified with this component's package.
        if (propertyValue instanceof OneToOne) {
            String cfcName = ((OneToOne) propertyValue).getReferencedEntityName();
            field.setTargetComponent(getQualifiedCFCName(cfcName));
            field.setRelationType(1);
        } else if (propertyValue instanceof ManyToOne) {
            String cfcName = ((ManyToOne) propertyValue).getReferencedEntityName();
            field.setTargetComponent(getQualifiedCFCName(cfcName));
            field.setRelationType(3);
        }

        if (propertyValue instanceof OneToOne || propertyValue instanceof ManyToOne) {
            // The nested binder has no Hibernate configuration, so relations inside the target are
            // not followed. Its metadata is registered under the target entity name.
            SearchPropertyBinder searchBinder = new SearchPropertyBinder(referredCFCMetadata, ormSettings, hibernateConf);
            CFCSearchMetadata searchMetadata = searchBinder.getCFCSearchMetadata();

            ORMSearchManager.getCurrentSearchFactory().addCFCSearchMetadataForReferredCFC(searchMetadata.getEntityName(), searchMetadata);
        }

        return field;
    }

    /**
     * Null returns the default; otherwise only "true" or "yes", in any case, give true, so "1" and
     * "" give false, unlike the Cast._boolean check in hasIndexableField.
     */
    private boolean getBooleanValue(String str, boolean defaultVal) {

        if (str == null) {
            return defaultVal;
        }
        return "true".equalsIgnoreCase(str) || "yes".equalsIgnoreCase(str);
    }

    /**
     * Unchecked, carrying the resource-bundle message built at the throw site.
     */
    public static class AttributeValidationException extends RuntimeException {
        public AttributeValidationException(String message) {

            super(message);
        }
    }

    /**
     * getMessage returns the given localized text, and getDetail returns rootCause's message.
     */
    public static class CFCLoadException extends ApplicationException {
        private String msg;

        public CFCLoadException(Throwable ex, String msg) {
            super(ex);
            this.msg = msg;
        }

        public String getMessage() {
            return msg;
        }

        public String getDetail() {
            return rootCause.getMessage();
        }
    }
}
