package kd.tmc.bei.business.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 业务单据已匹配金额处理：头（按收付方向）、分录和外汇买卖单各腿的已匹配金额及匹配标识
 * （matchflag：0 未匹配，2 部分匹配，1 全部匹配；锁定只接受 0 和 2）
 */
public class MatchAmountDealHelper {

    /** Head amount field per bill type. */
    private static final Map<String, String> HEAD_AMOUNT = new HashMap<>();
    /** Entry collection and its amount field per bill type. */
    private static final Map<String, String[]> ENTRY_AMOUNT = new HashMap<>();
    /** Amount field per exchange leg. */
    private static final Map<String, String> LEG_AMOUNT = new HashMap<>();

    static {
        HEAD_AMOUNT.put("cas_paybill", "actpayamt");
        HEAD_AMOUNT.put("cas_recbill", "actrecamt");
        HEAD_AMOUNT.put("cas_agentpaybill", "payamount");
        HEAD_AMOUNT.put("ifm_transhandlebill", "actpayamt");
        HEAD_AMOUNT.put("fca_transupbill", "amount");
        HEAD_AMOUNT.put("fca_transdownbill", "amount");
        ENTRY_AMOUNT.put("fca_transupbill", new String[]{"entrys", "transamt"});
        ENTRY_AMOUNT.put("fca_transdownbill", new String[]{"entrys", "transamt"});
        ENTRY_AMOUNT.put("cas_agentpaybill", new String[]{"entry", "e_payamount"});
        LEG_AMOUNT.put("buy", "buyamount");
        LEG_AMOUNT.put("sell", "sellamount");
        LEG_AMOUNT.put("fee", "commissionamount");
    }

    /** Adds the amount to the head's matched amount of the side (pay, rec, or neither). */
    public static void matchManyToOne(DynamicObject bill, String bizType, BigDecimal amount, String recedBillType) {
        String field = headField(bizType);
        bill.set(field, bill.getBigDecimal(field).add(nvl(amount)));
        headFlag(bill, fold(recedBillType));
    }

    /** Adds the amount to the matched amount of the bill entry with that id (0 or null: the head, nothing to do). */
    public static void matchManyToOne(DynamicObject bill, String recedBillType, BigDecimal amount, Long entryId) {
        String[] entry = ENTRY_AMOUNT.get(fold(recedBillType));
        if (entry == null || entryId == null || entryId == 0L) {
            return;
        }
        for (DynamicObject row : bill.getDynamicObjectCollection(entry[0])) {
            if (row.getLong("id") == entryId) {
                BigDecimal matched = row.getBigDecimal("entrymatchamount").add(nvl(amount));
                row.set("entrymatchamount", matched);
                row.set("entrymatchflag", flag(matched, row.getBigDecimal(entry[1])));
            }
        }
    }

    /** Takes a cancelled row's amount off the head side and off the entry. */
    public static void dealCancelMatchInfo(String bizType, BigDecimal amount, Long entryId, DynamicObject bill) {
        String type = bill.getDataEntityType().getName();
        matchManyToOne(bill, bizType, nvl(amount).negate(), type);
        matchManyToOne(bill, type, nvl(amount).negate(), entryId);
    }

    /** Adds the amount to an exchange bill's leg (buy, sell or fee). */
    public static void matchExchangeBill(DynamicObject bill, String traceType, BigDecimal amount) {
        String total = LEG_AMOUNT.get(traceType);
        if (total == null) {
            return;
        }
        BigDecimal matched = bill.getBigDecimal(traceType + "matchamount").add(nvl(amount));
        bill.set(traceType + "matchamount", matched);
        bill.set(traceType + "matchflag", flag(matched, bill.getBigDecimal(total)));
    }

    /** Takes off the exchange bill what the detail's linked rows for it had matched. */
    public static void matchExchangeBill(DynamicObject bill, DynamicObject transDetail) {
        for (DynamicObject row : transDetail.getDynamicObjectCollection("recedbillentry")) {
            if (row.getLong("e_recedbillid") == bill.getLong("id")) {
                matchExchangeBill(bill, row.getString("e_amttype"), row.getBigDecimal("e_amount").negate());
            }
        }
    }

    /** Sets the head's matched amounts of both sides. */
    static void resetHead(DynamicObject bill, BigDecimal pay, BigDecimal rec) {
        bill.set(headField("pay"), pay);
        bill.set(headField("rec"), rec);
        bill.set(headField(null), BigDecimal.ZERO);
        headFlag(bill, bill.getDataEntityType().getName());
    }

    private static void headFlag(DynamicObject bill, String billType) {
        BigDecimal matched = bill.getBigDecimal(headField("pay")).add(bill.getBigDecimal(headField("rec")))
                .add(bill.getBigDecimal(headField(null)));
        String total = HEAD_AMOUNT.get(billType);
        bill.set("matchflag", flag(matched, total == null ? BigDecimal.ZERO : bill.getBigDecimal(total)));
    }

    private static String headField(String bizType) {
        return "pay".equals(bizType) ? "matchamountpay" : "rec".equals(bizType) ? "matchamountrec" : "matchamount";
    }

    private static String flag(BigDecimal matched, BigDecimal total) {
        if (matched.signum() == 0) {
            return "0";
        }
        return total.signum() != 0 && matched.abs().compareTo(total.abs()) >= 0 ? "1" : "2";
    }

    private static String fold(String billType) {
        return billType != null && billType.startsWith("cas_paybill") ? "cas_paybill" : billType;
    }

    private static BigDecimal nvl(BigDecimal amount) {
        return amount == null ? BigDecimal.ZERO : amount;
    }
}
