package coldfusion.orm.search.lucene;

import coldfusion.orm.PersistentTemplateProxy;
import coldfusion.orm.search.ORMSearchException;
import coldfusion.orm.search.ORMSearchManager;
import coldfusion.orm.search.core.CFCSearchMetadata;
import coldfusion.orm.search.core.IndexableField;
import coldfusion.orm.search.core.IndexableRelationField;
import coldfusion.runtime.Cast;
import coldfusion.util.RB;

import java.util.Date;
import java.util.List;

import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.DoubleDocValuesField;
import org.apache.lucene.document.DoublePoint;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FloatDocValuesField;
import org.apache.lucene.document.FloatPoint;
import org.apache.lucene.document.IntPoint;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.index.Term;
import org.apache.lucene.util.BytesRef;

/**
 * Builds one Lucene document for a single ORM entity from its search metadata. The document is
 * built lazily once and then cached, so later property changes on the entity are not reflected.
 */
public class DocumentBuilder {
    private String entityName;
    private PersistentTemplateProxy entity;
    private Document document;
    private static final String LUCENE_DOC_ID_NAME = "ORM_SEARCH_ID";
    private static final String DOT = ".";
    private static final String ID_SEPARATOR = "\u001F";
    
    
    public DocumentBuilder(String entityName, PersistentTemplateProxy entity) {
        this.entityName = entityName;
        this.entity = entity;
    }

    /**
     * The first call builds and caches the document. Later calls return the same instance.
     */
    public Document getDocument() {
        if(document == null) {
            buildDocument();
        }
        return document;
    }
    
    /**
     * The term matches the stored ORM_SEARCH_ID field, so it can be used to update or delete the
     * document already indexed for this entity.
     */
    public Term getDocumentIndexTerm() {
        return new Term(LUCENE_DOC_ID_NAME, evaluateLuceneDocIdValue());
    }
    
    /**
     * ID fields are checked before the try block, so a null ID raises the specific invalid-PK
     * error. Any failure after that point is reported as a document creation failure with its
     * cause. The document is kept only once it is complete.
     */
    private void buildDocument() {
        Document document = new Document();
        CFCSearchMetadata smd = ORMSearchManager.getCurrentSearchFactory().getCFCSearchMetadata(entityName);
        //Index all id fields
        List<IndexableField> columns = smd.getIndexableIDFields();
        for(IndexableField column : columns) {
            Field field = createLuceneField(document, column);
            if(field == null) {                 
                //If id field is null then add indexing failed for ID
                throw new ORMSearchException(RB.getString(this, "indexingFailedForInvalidPK", column.getName()));
            }
            document.add(field);
        }
        
        try {
            //Index all the columns
            columns = smd.getIndexableFields();
            for(IndexableField column : columns) {
                Field field = createLuceneField(document, column);
                if(field!= null) 
                    document.add(field);
            }
            
            //Add an extra field ORM_SEARCH_ID to index the document, required to update or remove already indexed documents 
            Field inBuiltLuceneID = new Field(LUCENE_DOC_ID_NAME, evaluateLuceneDocIdValue(), StringField.TYPE_STORED);
            document.add(inBuiltLuceneID);
            
            // A null relation list means there is nothing to index.
            List<IndexableRelationField> relationColumns = smd.getIndexableRelationFields();
            if(relationColumns != null) {
                for(IndexableRelationField column : relationColumns) {      
                    buildDocumentForMappedEntity(column, document);
                }
            }
        } catch (Exception e) {   
            throw new ORMSearchException(RB.getString(this, "DocumentCreationfailed", entityName), e);
        }
        this.document = document;
    }
    
    /**
     * Indexes the ID and regular fields of a related entity under the name
     * "prefix.indexFieldName". For example, relation "owner" and field "name" give "owner.name". A
     * null relation adds nothing.
     */
    private void buildDocumentForMappedEntity(IndexableRelationField mappedField, Document document) {
        String fieldName = mappedField.getIndexFieldName();
        //Get the mapped object value
        PersistentTemplateProxy mappedEntity = (PersistentTemplateProxy)entity.getProperty(mappedField.getName());
        //If null then don't create
        if(mappedEntity != null) {
            //Get the entity name of the Mapped Object and the metadata object
            String targetEntityName = ORMSearchManager.getCurrentSearchFactory().getEntityName(mappedEntity.getName());
            CFCSearchMetadata smd = ORMSearchManager.getCurrentSearchFactory().getSearchMetadataForReferredCFC(targetEntityName);
            //Index all ID Fields
            List<IndexableField> columns = smd.getIndexableIDFields();
            // A null ID value on the related entity fails, and the caller turns that into the
            // document creation error.
            for(IndexableField column: columns) {
                Field field = createLuceneFieldForMappedEntity(document, mappedEntity,fieldName,column);
                if(field == null) {
                    throw new ORMSearchException(RB.getString(this, "indexingFailedForInvalidPK", column.getName()));
                }
                document.add(field);
            }
            //Index all normal fields
            columns = smd.getIndexableFields();
            for(IndexableField column: columns) {
                Field field = createLuceneFieldForMappedEntity(document, mappedEntity,fieldName,column);
                if(field!=null)
                    document.add(field);
            }
        }
    }
 
    /**
     * Returns null when the property value is null, so callers decide whether a missing value is
     * an error or is skipped.
     */
    private Field createLuceneField(Document doc, IndexableField column) {
        Field field = null;
        String propertyName = column.getName();
        Object objValue = entity.getProperty(propertyName);
        if(objValue != null) {
            field = getField(doc, column, column.getIndexFieldName(), objValue);
            if(field.fieldType().indexOptions() != IndexOptions.NONE && !field.fieldType().omitNorms())
                field.setBoost(column.getBoost());
        }
        return field;
    }

    /**
     * Numeric values produce three parts. The returned doc-values field is for sorting. A point
     * field is added directly to the document for range queries, plus an optional stored field.
     * Non-numeric values produce a single returned field; an untokenized one also adds a sorted
     * doc-values field to the document for sorting. The indexable and tokenize flags apply
     * only to non-numeric values. Numbers are always indexed as points.
     */
    private Field getField(Document doc, IndexableField column, String fieldName, Object objValue) {
        Field field;
        if(objValue instanceof Integer) {
            field = new NumericDocValuesField(fieldName, ((Integer)objValue).intValue());
            doc.add(new IntPoint(fieldName, ((Integer) objValue).intValue()));
            if (column.isIndexStorable()) {
                doc.add(new StoredField(fieldName, ((Integer) objValue).intValue()));
            }
        } else if (objValue instanceof Double) {
            field = new DoubleDocValuesField(fieldName, ((Double) objValue).doubleValue());
            doc.add(new DoublePoint(fieldName, ((Double) objValue).doubleValue()));
            if (column.isIndexStorable()) {
                doc.add(new StoredField(fieldName, ((Double) objValue).doubleValue()));
            }
        } else if (objValue instanceof Float) {
            field = new FloatDocValuesField(fieldName, ((Float)objValue).floatValue());
            doc.add(new FloatPoint(fieldName, ((Float) objValue).floatValue()));
            if (column.isIndexStorable()) {
                doc.add(new StoredField(fieldName, ((Float) objValue).floatValue()));
            }
        } else if (objValue instanceof Long) {
            field = new NumericDocValuesField(fieldName, ((Long)objValue).longValue());
            doc.add(new LongPoint(fieldName, ((Long) objValue).longValue()));
            if (column.isIndexStorable()) {
                doc.add(new StoredField(fieldName, ((Long) objValue).longValue()));
            }
        } else if (objValue instanceof Short || objValue instanceof Byte) {
            // Short and Byte values are indexed as int values
            field = new NumericDocValuesField(fieldName, ((Number)objValue).intValue());
            doc.add(new IntPoint(fieldName, ((Number)objValue).intValue()));
            if (column.isIndexStorable()) {
                doc.add(new StoredField(fieldName, ((Number) objValue).intValue()));
            }
        } else if (!column.isIndexable()) {
            // A non indexed field will be added as stored field
            field = new StoredField(fieldName, getFieldValue(objValue));
        } else if (column.isIndextokenize()) { // Field will be tokenised and indexed 
            field = new TextField(fieldName, getFieldValue(objValue), parseStore(column));
        } else {
            // index-untokenized
            field = new StringField(fieldName, getFieldValue(objValue), parseStore(column));
            doc.add(new SortedDocValuesField(fieldName, new BytesRef(field.stringValue())));
        }
        return field;
    }

  /**
   * Dates use second resolution in the form yyyyMMddHHmmss, so lexical order matches chronological
   * order for string range queries. Other values go through the runtime string cast.
   */
  private String getFieldValue(Object objValue) {
        String value = null;
        if (objValue instanceof Date) {
          value = DateTools.dateToString((Date) objValue, DateTools.Resolution.SECOND);
        } else {
          value = Cast._String(objValue);
        }
        return value;
    }

  private Field createLuceneFieldForMappedEntity(Document doc,PersistentTemplateProxy mappedEntity, String prefix, IndexableField column) {
    Field field = null;
    String propertyName = column.getName();
    Object objValue = mappedEntity.getProperty(propertyName);
    if(objValue != null) {
      field =  getField(doc,column,prefix+DOT+column.getIndexFieldName(),objValue);
      if(field.fieldType().indexOptions() != IndexOptions.NONE && !field.fieldType().omitNorms())
        field.setBoost(column.getBoost());
    }
    return field;
  }
    
    /**
     * The ID is the concatenation of the ID values, each after the first ID field preceded by a
     * unit separator, and null parts are skipped. Composite keys such as "1","23" and "12","3" therefore
     * stay apart. If no ID value is set, the result is the empty string.
     */
    private String evaluateLuceneDocIdValue() {
        CFCSearchMetadata smd = ORMSearchManager.getCurrentSearchFactory().getCFCSearchMetadata(entityName);
        String value = "";
        //Concatenate the values of all id fields
        List<IndexableField> columns = smd.getIndexableIDFields();
        for(IndexableField column : columns) {
            Object objValue = entity.getProperty(column.getName());
            if(objValue != null) {
                value += (columns.indexOf(column) > 0 ? ID_SEPARATOR : "") + Cast._String(objValue);
            }
        }
        return value;
    }

    /**
     * Maps the column's storable flag to the Lucene store option.
     */
    private Field.Store parseStore(IndexableField field) {
        return field.isIndexStorable()?Field.Store.YES:Field.Store.NO;
    }
}
