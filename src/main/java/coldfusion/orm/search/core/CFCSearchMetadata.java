/*
 * Holds everything the search code needs to know about one persistent CFC: its names, parent
 * entity, language, auto-index flag and indexed fields. Fields are kept in two ordered lists, id
 * fields and other fields, and lookups by index field name search the id list first. Relation
 * fields are kept separately and their list is created only when the first one is added.
 */
package coldfusion.orm.search.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Search metadata of one persistent CFC: its names, language, auto-index flag and the fields that
 * its documents hold.
 */
public class CFCSearchMetadata {

    private String cfcName;
    private String entityName;
    /**
     * ORMSearchFactory.buildIndexHierarchyGraph follows this name upward, as long as the parent is
     * itself indexable, to place this entity under its ancestors.
     */
    private String parentEntityName;
    private String language;
    /**
     * ORMIndexEventHandler queues index work only for entities where this is true.
     */
    private boolean autoIndex;
    private List<IndexableField> indexableIDFields = new ArrayList<IndexableField>();
    private List<IndexableField> indexableFields = new ArrayList<IndexableField>();
    // Stays null while the CFC has no indexable relation.
    private List<IndexableRelationField> indexableRelationFields;

    public String getCfcName() {
        return cfcName;
    }

    public void setCfcName(String cfcName) {
        this.cfcName = cfcName;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getParentEntityName() {
        return parentEntityName;
    }

    public void setParentEntityName(String parentEntityName) {
        this.parentEntityName = parentEntityName;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public boolean isAutoIndex() {
        return autoIndex;
    }

    public void setAutoIndex(boolean autoIndex) {
        this.autoIndex = autoIndex;
    }

    public List<IndexableField> getIndexableIDFields() {
        return indexableIDFields;
    }

    public void addIndexableIDField(IndexableField field) {
        indexableIDFields.add(field);
    }

    public List<IndexableField> getIndexableFields() {
        return indexableFields;
    }

    public void addIndexableField(IndexableField field) {
        indexableFields.add(field);
    }

    /**
     * Callers must handle null, which is what they get while no relation field has been added.
     */
    public List<IndexableRelationField> getIndexableRelationFields() {
        return indexableRelationFields;
    }

    public void addIndexableRelationField(IndexableRelationField field) {
        // Created lazily on the first add.
        if (indexableRelationFields == null) {
            indexableRelationFields = new ArrayList<IndexableRelationField>();
        }
        indexableRelationFields.add(field);
    }

    /**
     * Looks the index field name up among the id fields, then the other fields; null when neither
     * holds it.
     */
    public IndexableField getIndexableField(String indexFieldName) {
        // The id fields are checked first, so when an id field and another field share an index
        // name, the id field is returned.
        for (List<IndexableField> fields : List.of(indexableIDFields, indexableFields)) {
            for (IndexableField field : fields) {
                // The match is case-sensitive, unlike the case-insensitive entity maps in
                // ORMSearchFactory.
                if (field.getIndexFieldName().equals(indexFieldName)) {
                    return field;
                }
            }
        }
        return null;
    }

    public boolean isFieldIndexable(String indexFieldName) {
        IndexableField field = getIndexableField(indexFieldName);
        // An unknown field name gives false rather than an error.
        return field != null && field.isIndexable();
    }

    public boolean isFieldStorable(String indexFieldName) {
        IndexableField field = getIndexableField(indexFieldName);
        // For example, a field whose store value is "compressed" is storable; one with no store
        // value set is not.
        return field != null && field.isIndexStorable();
    }
}
