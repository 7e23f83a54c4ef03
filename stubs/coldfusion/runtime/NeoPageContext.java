/* Stand-in for the host server: the page context, which nothing here reads. */
package coldfusion.runtime;

public class NeoPageContext {
}
