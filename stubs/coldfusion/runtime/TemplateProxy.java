/*
 * Stand-in for the host server: a component instance. It is a map of its property values, so that
 * Hibernate keeps it as a dynamic-map entity; two instances are equal only when they are the same.
 */
package coldfusion.runtime;

import coldfusion.util.CaseInsensitiveMap;

public class TemplateProxy extends CaseInsensitiveMap<Object> {
    private final String name;
    private final Object runtimeMetadata;

    public TemplateProxy(String name, Object runtimeMetadata) {
        this.name = name;
        this.runtimeMetadata = runtimeMetadata;
    }

    public String getName() {
        return name;
    }

    public Object getRuntimeMetadata() {
        return runtimeMetadata;
    }

    public boolean equals(Object other) {
        return this == other;
    }

    public int hashCode() {
        return System.identityHashCode(this);
    }
}
