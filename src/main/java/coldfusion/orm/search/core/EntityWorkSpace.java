/*
 * Holds the Lucene resources for one entity's index: an analyzer picked from the entity's search
 * language, a filesystem directory keyed by the index base dir and entity name, and a writer and
 * reader that open lazily. The constructor reads the entity's search metadata and the search
 * settings from the current search factory, so both must be registered first. The writer is
 * created on the first getIndexWriter or commit call and kept until closeIndexWriter. The reader
 * is reopened whenever the index has changed. close releases both, and every Lucene IOException is
 * rethrown as ORMSearchException with a message naming the entity.
 */
package coldfusion.orm.search.core;

import coldfusion.orm.search.ORMSearchException;
import coldfusion.orm.search.ORMSearchManager;
import coldfusion.orm.search.ORMSearchSettings;
import coldfusion.orm.search.lucene.AnalyzerProvider;
import coldfusion.orm.search.lucene.FSDirectoryProvider;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.server.ServiceFactory;
import coldfusion.util.RB;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;

public class EntityWorkSpace {

    /**
     * One KeywordAnalyzer is shared by every instance; it emits a whole field value as a single
     * token.
     */
    private static final Analyzer keywordAnalyzer = new KeywordAnalyzer();

    private final String entityName;
    private FSDirectoryProvider dirProvider;
    private IndexWriter indexWriter;
    private DirectoryReader indexReader;
    private Analyzer analyzer;
    private PerFieldAnalyzerWrapper fieldSpecificAnalyzer;

    public EntityWorkSpace(String entityName) {
        this.entityName = entityName;

        // smd is dereferenced without a check, so the factory must already hold metadata for
        // entityName.
        CFCSearchMetadata smd = ORMSearchManager.getCurrentSearchFactory().getCFCSearchMetadata(entityName);
        String analyzerLanguage = smd.getLanguage();
        ORMSearchSettings searchSetting = ORMSearchManager.getCurrentSearchFactory().getSearchSettings();

        analyzer = AnalyzerProvider.getAnalyzer(analyzerLanguage);

        dirProvider = new FSDirectoryProvider();
        dirProvider.initialize(searchSetting.getIndexBaseDir(), entityName);

        // Non-tokenized fields are analyzed as a single keyword
        Map<String, Analyzer> analyzerPerField = new HashMap<String, Analyzer>();
        for (IndexableField indexableField : smd.getIndexableFields()) {
            if (!indexableField.isIndextokenize()) {
                analyzerPerField.put(indexableField.getIndexFieldName(), keywordAnalyzer);
            }
        }

        // Fields with indextokenize off, for example a value "AB-12 X", stay one term "AB-12 X";
        // every other field goes through the language analyzer.
        fieldSpecificAnalyzer = new PerFieldAnalyzerWrapper(analyzer, analyzerPerField);
    }

    public PerFieldAnalyzerWrapper getFieldSpecificAnalyzer() {
        return fieldSpecificAnalyzer;
    }

    public Analyzer getAnalyzer() {
        return analyzer;
    }

    /**
     * Opened on first use and kept until closeIndexWriter.
     */
    public IndexWriter getIndexWriter() {
        if (indexWriter == null) {
            indexWriter = _getIndexWriter();
        }
        return indexWriter;
    }

    /**
     * The writer is configured with the language analyzer, not the per-field wrapper. With a
     * security manager present, creation runs in doPrivileged, limited to the WEB-INF classes read
     * permission from the runtime service.
     */
    private IndexWriter _getIndexWriter() {
        if (System.getSecurityManager() == null) {
            try {

                return new IndexWriter(dirProvider.getDirectory(), new IndexWriterConfig(analyzer));
            } catch (IOException e) {
                throw new ORMSearchException(RB.getString(this, "writerInitializationFailed", entityName), e);
            }
        }


        try {
            return AccessController.doPrivileged(new PrivilegedExceptionAction<IndexWriter>() {

                public IndexWriter run() throws IOException {
                    return new IndexWriter(dirProvider.getDirectory(), new IndexWriterConfig(analyzer));
                }
            }, null, ((RuntimeServiceImpl) ServiceFactory.getRuntimeService()).getWebInfClassesReadPermission());
        } catch (PrivilegedActionException e) {
            // doPrivileged wraps the IOException thrown by run, so it is unwrapped to become the
            // cause.
            Exception exception = e.getException();
            throw new ORMSearchException(RB.getString(this, "writerInitializationFailed", entityName), exception);
        }
    }

    public void closeIndexWriter() {
        try {
            if (indexWriter != null) {
                indexWriter.close();
                // Clearing the field lets the next getIndexWriter open a fresh writer; if close
                // throws, the field keeps the old writer.
                indexWriter = null;
            }
        } catch (IOException e) {
            throw new ORMSearchException(RB.getString(this, "writerClosingFailed", entityName), e);
        }
    }

    public void closeIndexReader() {
        try {
            if (indexReader != null) {
                indexReader.close();
                indexReader = null;
            }
        } catch (IOException e) {
            throw new ORMSearchException(RB.getString(this, "readerClosingFailed", entityName), e);
        }
    }

    /**
     * Opens the writer when none is open.
     */
    public void commit() {
        try {
            getIndexWriter().commit();
        } catch (IOException e) {
            throw new ORMSearchException(RB.getString(this, "writerCommitFailed", entityName), e);
        }
    }

    /**
     * Same as commit, so it too opens a writer when none is open.
     */
    public void flushWriter() {
        commit();
    }

    public IndexReader getIndexReader() {
        if (indexReader == null) {
            try {
                // Opening fails with an IOException when the directory holds no committed index
                // yet.
                indexReader = DirectoryReader.open(dirProvider.getDirectory());
            } catch (IOException e) {
                throw new ORMSearchException(RB.getString(this, "readerInitializationFailed", entityName), e);
            }
        } else {
            try {
                // isCurrent turns false after a writer commit. The old reader is closed before
                // reopening, so callers must not keep a returned reader across calls.
                if (!indexReader.isCurrent()) {
                    indexReader.close();
                    indexReader = DirectoryReader.open(dirProvider.getDirectory());
                }
            } catch (IOException e) {
                throw new ORMSearchException(RB.getString(this, "readerRefreshFailed", entityName), e);
            }

        }
        return indexReader;
    }

    public String getEntityName() {
        return entityName;
    }

    /**
     * Fetched from the factory on each call rather than kept from the constructor.
     */
    public CFCSearchMetadata getSearchMetadata() {
        return ORMSearchManager.getCurrentSearchFactory().getCFCSearchMetadata(entityName);
    }

    /**
     * The writer closes first; if that throws, the reader is not touched.
     */
    public void close() {
        closeIndexWriter();
        closeIndexReader();
    }

}
