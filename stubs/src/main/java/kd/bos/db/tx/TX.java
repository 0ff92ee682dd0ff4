/* Stand-in of the platform's transaction scopes: a new scope remembers the business data store. */
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
