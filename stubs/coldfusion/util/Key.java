/* Stand-in for the host server: names of metadata keys. */
package coldfusion.util;

public final class Key {
    public static final String PROPERTIES = "properties";
}
