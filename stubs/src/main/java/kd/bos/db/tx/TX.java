/* Stand-in of the platform's transaction scopes: a new scope, and a required one (which joins the
 * current scope on the platform), remembers the business data store. */
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    public static TXHandle required() {
        return new TXHandle();
    }
}
