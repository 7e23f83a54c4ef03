/* Stand-in for the host server: the transaction tag open on the current thread, set by the host. */
package coldfusion.tagext.sql;

public class TransactionTag {
    private static final ThreadLocal<TransactionTag> current = new ThreadLocal<TransactionTag>();

    public static TransactionTag getCurrent() {
        return current.get();
    }

    public static void setCurrent(TransactionTag transaction) {
        current.set(transaction);
    }
}
