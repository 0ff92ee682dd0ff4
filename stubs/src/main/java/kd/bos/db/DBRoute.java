/* Stand-in of the platform's database route: the stand-in has one database (DB), so a route only
 * names it. */
package kd.bos.db;

public class DBRoute {
    public DBRoute(String routeKey) {
    }
}
