/*
 * Stand-in for the host server: its edition check, a licence check. This stand-in holds no licence,
 * so it refuses every feature.
 */
package coldfusion.featurerouter;

public class FeatureRouter {
    private static final FeatureRouter instance = new FeatureRouter();

    public static FeatureRouter getInstance() {
        return instance;
    }

    public void allowFeature(int feature, Object context) {
        throw new UnsupportedOperationException("Feature " + feature + " is not available in this edition of the server.");
    }
}
