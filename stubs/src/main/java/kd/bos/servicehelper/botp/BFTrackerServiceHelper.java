// Stand-in for the platform's bill-flow tracker: links are rows of entity botp_billtracker (sbillentity, sbillid, tbillentity, tbillid).
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BFTrackerServiceHelper {

    /** The source bills of the given target bills, per source entity. */
    public static Map<String, HashSet<Long>> findSourceBills(String targetEntity, Long[] targetIds) {
        Map<String, HashSet<Long>> out = new HashMap<>();
        for (DynamicObject link : QueryServiceHelper.query("botp_billtracker", "sbillentity,sbillid",
                new QFilter[]{new QFilter("tbillentity", "=", targetEntity), new QFilter("tbillid", "in", Arrays.asList(targetIds))})) {
            out.computeIfAbsent(link.getString("sbillentity"), k -> new HashSet<>()).add(link.getLong("sbillid"));
        }
        return out;
    }

    /** The bills directly made from each given source bill; a bill with none maps to an empty list. */
    public static Map<Long, List<BFRow>> findDirtTargetBills(String sourceEntity, Long[] sourceIds) {
        Map<Long, List<BFRow>> out = new LinkedHashMap<>();
        for (Long id : sourceIds) {
            out.put(id, new ArrayList<>());
        }
        for (DynamicObject link : QueryServiceHelper.query("botp_billtracker", "sbillid",
                new QFilter[]{new QFilter("sbillentity", "=", sourceEntity), new QFilter("sbillid", "in", Arrays.asList(sourceIds))})) {
            out.get(link.getLong("sbillid")).add(new BFRow());
        }
        return out;
    }
}
