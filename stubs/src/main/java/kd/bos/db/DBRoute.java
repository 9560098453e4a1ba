// Stand-in for the platform's database route.
package kd.bos.db;

public class DBRoute {
    public static final DBRoute base = new DBRoute();

    /** One in-memory store serves every route. */
    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}
