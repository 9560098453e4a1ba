package kd.tmc.bei.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 交易明细与资金单据的 botp 关联关系（平台单据跟踪表 botp_billtracker）
 */
public class CasBotpHelper {

    private static final String TRACKER = "botp_billtracker";

    /** Saves one link per pair (left: source bill id, right: target bill id). */
    public static void batchSaveRelation(DBRoute route, String srcEntity, String destEntity, List<Pair<Long, Long>> srcDestIds) {
        List<DynamicObject> links = new ArrayList<>(srcDestIds.size());
        for (Pair<Long, Long> ids : srcDestIds) {
            DynamicObject link = BusinessDataServiceHelper.newDynamicObject(TRACKER);
            link.set("sbillentity", srcEntity);
            link.set("sbillid", ids.getLeft());
            link.set("tbillentity", destEntity);
            link.set("tbillid", ids.getRight());
            links.add(link);
        }
        SaveServiceHelper.save(links.toArray(new DynamicObject[0]));
    }

    /**
     * Deletes links: isDest false - those from source bill id to bills of the given entities; isDest true - those
     * to the target bill id of the given entities.
     */
    public static void deleteRation(DBRoute route, Long id, boolean isDest, String... entityNumbers) {
        DeleteServiceHelper.delete(TRACKER, new QFilter[]{new QFilter(isDest ? "tbillid" : "sbillid", "=", id),
                new QFilter("tbillentity", "in", Arrays.asList(entityNumbers))});
    }

    /** The ids of the source bills of the entity linked to the target bill. */
    public static Set<Long> getSrcBillByDestBill(Long destId, String destEntity, String srcEntity) {
        Set<Long> ids = BFTrackerServiceHelper.findSourceBills(destEntity, new Long[]{destId}).get(srcEntity);
        return ids == null ? new HashSet<>() : new HashSet<>(ids);
    }
}
