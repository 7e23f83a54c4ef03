/* Stand-in for the host server: finds a component by its dotted name under the application folder. */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class TemplateProxyFactory {
    public static TemplateProxy createTemplateProxyForMetaData(String cfcName, NeoPageContext pageContext, Object parent) throws IOException {
        File file = new File(FusionContext.getCurrent().getApplicationPath(), cfcName.replace('.', File.separatorChar) + ".cfc");
        if (!file.isFile()) {
            throw new FileNotFoundException("Component " + cfcName + " is not found.");
        }
        return new TemplateProxy(cfcName, MetadataUtils.getBasicComponentMetadata(file, pageContext, parent));
    }
}
