/* Stand-in for the host server: its list functions. */
package coldfusion.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ListFunc {
    public static List<String> ListToArray(String list, String delimiters) {
        List<String> elements = new ArrayList<String>();
        StringTokenizer tokenizer = new StringTokenizer(list, delimiters);
        while (tokenizer.hasMoreTokens()) {
            String element = tokenizer.nextToken().trim();
            if (element.length() > 0) {
                elements.add(element);
            }
        }
        return elements;
    }
}
