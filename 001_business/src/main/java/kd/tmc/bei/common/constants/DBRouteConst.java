/*
 * Database routes that send queries to the tmc or the cas database.
 */
package kd.tmc.bei.common.constants;

import kd.bos.db.DBRoute;

/**
 * 数据库路由常量
 */
public class DBRouteConst {
    public static final DBRoute TMC = DBRoute.of("tmc");
    public static final DBRoute cas = DBRoute.of("cas");
}
