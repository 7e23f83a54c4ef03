/* Stand-in for the host server: a structure, a map with case-insensitive keys. */
package coldfusion.runtime;

import coldfusion.util.CaseInsensitiveMap;

public class Struct extends CaseInsensitiveMap<Object> {
    public Struct(int initialSize) {
    }
}
