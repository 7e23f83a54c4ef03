/* Stand-in for the host server: its virtual file system, here the local one. */
package coldfusion.vfs;

import java.io.File;

public class VFSFileFactory {
    public static File getFileObject(String path) {
        return new File(path);
    }
}
