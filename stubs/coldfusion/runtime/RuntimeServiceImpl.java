/* Stand-in for the host server: its runtime settings, the root folder and the server's index folder. */
package coldfusion.runtime;

import java.io.File;
import java.io.FilePermission;
import java.security.Permission;

public class RuntimeServiceImpl {
    private final String rootDir;
    private final String ormSearchIndexDirectory;

    public RuntimeServiceImpl(String rootDir, String ormSearchIndexDirectory) {
        this.rootDir = rootDir;
        this.ormSearchIndexDirectory = ormSearchIndexDirectory;
    }

    public String getRootDir() {
        return rootDir;
    }

    public String getORMSearchIndexDirectory() {
        return ormSearchIndexDirectory;
    }

    public Permission getWebInfClassesReadPermission() {
        return new FilePermission(rootDir + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "-", "read");
    }
}
