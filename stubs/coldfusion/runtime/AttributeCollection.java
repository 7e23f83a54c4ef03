/* Stand-in for the host server: the attributes of a component or of one of its properties. */
package coldfusion.runtime;

import coldfusion.util.CaseInsensitiveMap;

public class AttributeCollection extends CaseInsensitiveMap<Object> {
    public Object clone() throws CloneNotSupportedException {
        AttributeCollection copy = new AttributeCollection();
        copy.putAll(this);
        return copy;
    }
}
