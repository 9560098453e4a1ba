// Stand-in for the platform's id service.
package kd.bos.servicehelper;

import kd.bos.host.Store;

public class DBServiceHelper {

    public static long genGlobalLongId() {
        return Store.genId();
    }
}
