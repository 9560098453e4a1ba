/*
 * Writes the cash-management entry rule name onto transaction details on a background thread. Each
 * detail is passed to a remote fi/cas service that returns the name, which is set in rulename; all
 * details are then saved in one batch.
 */
package kd.tmc.bei.business.opservice.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;

/**
 * 收付款入账规则名称回写
 */
public class RecPayRuleHelper {

    private static final Log logger = LogFactory.getLog(RecPayRuleHelper.class);

    /** Writes, in the background, the name of the cash-management entry rule that fits each detail and saves them. */
    public static void asynRecPayRuleWriteByDetailAndType(List<DynamicObject> details) {
        if (details == null || details.isEmpty()) {
            return;
        }
        // The copy keeps later changes to the caller's list out of the background loop, but the
        // detail objects themselves are shared.
        List<DynamicObject> toWrite = new ArrayList<>(details);
        ThreadPools.executeOnce("recpayrulewrite", () -> {
            try {
                for (DynamicObject detail : toWrite) {
                    detail.set("rulename", DispatchServiceHelper.invokeBizService("fi", "cas", "RecPayRuleHelper",
                            "getNameByDetailApi", detail));
                }
                SaveServiceHelper.save(toWrite.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                logger.error("入账规则名称回写失败：" + ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        });
    }
}
