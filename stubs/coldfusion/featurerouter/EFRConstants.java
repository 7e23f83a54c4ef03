/* Stand-in for the host server: the features of its editions. */
package coldfusion.featurerouter;

public class EFRConstants {
    public static final int orm_search = 1;
}
