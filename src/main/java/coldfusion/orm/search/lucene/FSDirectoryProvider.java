/*
 * Creates or reuses a writable folder for a named Lucene index under a base folder, opens it as an
 * FSDirectory and makes sure it holds a valid, possibly empty, index. initialize must run first,
 * since getDirectory and destroy only read the field it sets. Folder and I/O failures surface as
 * the unchecked IndexDirectoryCreateException.
 */
package coldfusion.orm.search.lucene;

import coldfusion.util.RB;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;

import org.apache.lucene.analysis.core.SimpleAnalyzer;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;

/**
 * File based Lucene index directory provider.
 * Creates and initializes file based index and returns FSDirectory object for searching.
 *
 */
public class FSDirectoryProvider
{
    private FSDirectory directory;

    /**
     * Initializes the file based index directory provider.
     * Creates an instance of FSDirectory.
     * @param baseIndexDir Used as base directory for creating index.
     * @param indexName Name of the index
     * @return an instance of FSDirectory
     */
    public FSDirectory initialize(File baseIndexDir, String indexName) {
        // The base folder is checked before the index subfolder, so a missing base is created
        // first.
        File indexDir = createAndVerifyDir(baseIndexDir, indexName);

        try {
            // An IOException from opening or creating the index is wrapped with its cause kept.
            this.directory = createFSIndex(indexDir);
        } catch (IOException e) {
            throw new IndexDirectoryCreateException(RB.getString(this, "FSDirectoryInitializationFailed"), e);
        }

        return this.directory;
    }

    /**
     * Closes the <code>FSDirectory</code> object
     *
     * @throws IOException
     */
    public void destroy() throws IOException{
        this.directory.close();
    }

    public FSDirectory getDirectory() {
        return directory;
    }

    private FSDirectory createFSIndex(File indexDir) throws IOException {
        Path indexPath = FileSystems.getDefault().getPath(indexDir.getAbsolutePath());
        FSDirectory fsDirectory = FSDirectory.open(indexPath);
        try {
            // A new folder has no commit yet, so a writer is opened and closed once to write an
            // empty index that later readers can open.
            if (!DirectoryReader.indexExists(fsDirectory)) {
                IndexWriter iw = new IndexWriter(fsDirectory, new IndexWriterConfig(new SimpleAnalyzer()));
                iw.close();
            }
        } catch (IOException e) {
            // The caller never receives the directory on failure, so it is closed here before the
            // error is rethrown.
            fsDirectory.close();
            throw e;
        }
        return fsDirectory;
    }

    private File createAndVerifyDir(File baseIndexDir, String indexName) {
        verifyDir(baseIndexDir);
        File indexDir = new File(baseIndexDir, indexName);
        verifyDir(indexDir);

        return indexDir;
    }

    private void verifyDir(File directory) {
        if(!directory.exists()) {
            // mkdirs also creates missing parent folders; false means creation failed.
            if(!directory.mkdirs()) {
                throw new IndexDirectoryCreateException(RB.getString(this, "indexDirCreationFailed", directory.getAbsolutePath()));
            }
        } else if(!directory.isDirectory()) {
            throw new IndexDirectoryCreateException(RB.getString(this, "IndexPathNotADirectory", directory.getAbsolutePath()));

        }
        // Writability is checked both for folders just created and for ones that already existed.
        if(!directory.canWrite()) {
            throw new IndexDirectoryCreateException(RB.getString(this, "indexDirNotwritable", directory.getAbsolutePath()));
        }
    }

    /**
     * Unchecked, so callers of initialize need not declare it.
     */
    public static class IndexDirectoryCreateException extends RuntimeException {
        public IndexDirectoryCreateException(String s) {
            super(s);
        }

        public IndexDirectoryCreateException(String s, Exception e) {
            super(s, e);
        }
    }
}
