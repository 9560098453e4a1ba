// Replacement of the shared treasury library's database routes.
package kd.tmc.fbp.common.constant;

import kd.bos.db.DBRoute;

public class DBRouteConst {
    public static final DBRoute TMC = DBRoute.of("tmc");
}
