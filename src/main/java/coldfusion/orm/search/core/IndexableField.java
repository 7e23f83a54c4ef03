package coldfusion.orm.search.core;

import org.apache.lucene.search.SortField;

/**
 * One CFC property as it is indexed: its index field name, Hibernate type and index attributes.
 */
public class IndexableField {

    private String name;
    private String indexFieldName;
    private String type;
    private boolean indextokenize;
    private String indexStore;
    private float boost = 1.0f;
    private String language;
    private boolean indexable = true;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIndexFieldName() {
        return indexFieldName;
    }

    public void setIndexFieldName(String indexFieldName) {
        this.indexFieldName = indexFieldName;
    }

    /**
     * @return the Hibernate type name, or null when it is not known
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isIndextokenize() {
        return indextokenize;
    }

    public void setIndextokenize(boolean indextokenize) {
        this.indextokenize = indextokenize;
    }

    public void setIndexStore(String indexStore) {
        this.indexStore = indexStore;
    }

    /**
     * "yes", "true" and "compressed" store the value.
     */
    public boolean isIndexStorable() {
        return "yes".equals(indexStore) || "true".equals(indexStore) || "compressed".equals(indexStore);
    }

    public float getBoost() {
        return boost;
    }

    public void setBoost(float boost) {
        this.boost = boost;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public boolean isIndexable() {
        return indexable;
    }

    public void setIndexable(boolean indexable) {
        this.indexable = indexable;
    }

    /**
     * Numeric Hibernate types map to the point type they are indexed with; every other type is a
     * string.
     */
    public SortField.Type getSearchableFieldType() {
        if ("integer".equals(type) || "short".equals(type) || "byte".equals(type)) {
            return SortField.Type.INT;
        } else if ("long".equals(type)) {
            return SortField.Type.LONG;
        } else if ("float".equals(type)) {
            return SortField.Type.FLOAT;
        } else if ("double".equals(type)) {
            return SortField.Type.DOUBLE;
        }
        return SortField.Type.STRING;
    }
}
