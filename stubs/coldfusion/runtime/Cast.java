/* Stand-in for the host server: its conversions of runtime values. */
package coldfusion.runtime;

public class Cast {
    public static int _int(Object value, boolean strict) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return (int) Double.parseDouble(value.toString().trim());
    }

    public static boolean _boolean(String value) {
        if ("true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value)) {
            return true;
        }
        if ("false".equalsIgnoreCase(value) || "no".equalsIgnoreCase(value)) {
            return false;
        }
        return Double.parseDouble(value.trim()) != 0;
    }

    public static String _String(Object value) {
        return value == null ? "" : value.toString();
    }
}
