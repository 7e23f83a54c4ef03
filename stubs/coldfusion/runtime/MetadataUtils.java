/*
 * Stand-in for the host server: reads the metadata of a tag-syntax component, the attributes of its
 * cfcomponent tag and a "properties" array with the attributes of each cfproperty tag.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.util.Key;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads metadata by regex from the source text, taking only attributes written in double quotes,
 * so an attribute in single quotes is skipped in this stub, unlike ColdFusion, which accepts
 * either.
 */
public class MetadataUtils {
    private static final Pattern COMPONENT = Pattern.compile("<cfcomponent\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern PROPERTY = Pattern.compile("<cfproperty\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)\\s*=\\s*\"([^\"]*)\"");

    public static Object getBasicComponentMetadata(File file, NeoPageContext pageContext, Object parent) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        Matcher component = COMPONENT.matcher(text);
        AttributeCollection metadata = component.find() ? readAttributes(component.group(1)) : new AttributeCollection();

        Path appPath = new File(FusionContext.getCurrent().getApplicationPath()).getCanonicalFile().toPath();
        String relativePath = appPath.relativize(file.getCanonicalFile().toPath()).toString();
        metadata.put("name", relativePath.substring(0, relativePath.length() - ".cfc".length()).replace(File.separatorChar, '.'));

        List<Object> properties = new ArrayList<Object>();
        Matcher property = PROPERTY.matcher(text);
        while (property.find()) {
            properties.add(readAttributes(property.group(1)));
        }
        metadata.put(Key.PROPERTIES, properties.toArray());
        return metadata;
    }

    private static AttributeCollection readAttributes(String tag) {
        AttributeCollection attributes = new AttributeCollection();
        Matcher attribute = ATTRIBUTE.matcher(tag);
        while (attribute.find()) {
            attributes.put(attribute.group(1), attribute.group(2));
        }
        return attributes;
    }
}
