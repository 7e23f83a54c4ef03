/* Stand-in for the host server: an application's scope, known by its name. */
package coldfusion.runtime;

public class ApplicationScope {
    private final String name;

    public ApplicationScope(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
