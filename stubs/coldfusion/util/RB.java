/* Stand-in for the host server: messages from the RB bundle of the caller's package, formatted with MessageFormat. */
package coldfusion.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class RB {
    public static String getString(Object caller, String key, Object... args) {
        Class<?> type = caller instanceof Class ? (Class<?>) caller : caller.getClass();
        ResourceBundle bundle = ResourceBundle.getBundle(type.getPackage().getName() + ".RB", Locale.ROOT, type.getClassLoader());
        return MessageFormat.format(bundle.getString(key), args);
    }
}
