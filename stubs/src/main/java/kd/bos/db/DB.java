// Stand-in for the platform's database access: id generation over the in-memory store.
package kd.bos.db;

import kd.bos.host.Store;

public class DB {

    public static long genLongId(String tableName) {
        return Store.genId();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.genId();
        }
        return ids;
    }
}
