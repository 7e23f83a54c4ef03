/* Stand-in for the host server: a map whose String keys match without regard to case; a null key is allowed. */
package coldfusion.util;

import java.util.AbstractMap;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class CaseInsensitiveMap<V> extends AbstractMap<String, V> {
    private final Map<String, V> map = new TreeMap<String, V>(Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER));

    public V get(Object key) {
        return map.get(key);
    }

    public V put(String key, V value) {
        return map.put(key, value);
    }

    public V remove(Object key) {
        return map.remove(key);
    }

    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    public Set<Entry<String, V>> entrySet() {
        return map.entrySet();
    }
}
