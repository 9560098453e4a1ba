package kd.tmc.bei.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.common.enums.BillStatusEnum;
import kd.tmc.bei.common.helper.BeiHelper;
import kd.tmc.fbp.common.enums.MatchBizTypeEnum;

/**
 * 交易明细匹配关联分录（recedbillentry）工具类
 */
public class AutoMatchHelper {

    private static final String ENTRY = "recedbillentry";

    /** The select keys of a detail's linked-bill entry. */
    public static Collection<String> getMatchFieldKeys() {
        return Arrays.asList(ENTRY + ".e_recedbilltype", ENTRY + ".e_recedbillnumber", ENTRY + ".e_recedbillid",
                ENTRY + ".e_recedbillentryid", ENTRY + ".e_amttype", ENTRY + ".e_amount");
    }

    public static String getMatchFieldStringKeys() {
        return String.join(",", getMatchFieldKeys());
    }

    /** Adds a linked-bill row; the head bill type and number are filled when still empty. */
    public static void setRecedBillEntry(DynamicObject detail, String billType, String billNo, Long billId, Long entryId,
                                         String traceType, BigDecimal amount) {
        DynamicObject row = detail.getDynamicObjectCollection(ENTRY).addNew();
        row.set("e_recedbilltype", billType);
        row.set("e_recedbillnumber", billNo);
        row.set("e_recedbillid", billId == null ? 0L : billId);
        row.set("e_recedbillentryid", entryId == null ? 0L : entryId);
        row.set("e_amttype", traceType);
        row.set("e_amount", amount);
        if (BeiHelper.isEmpty(detail.getString("recedbillnumber"))) {
            detail.set("recedbilltype", billType);
            detail.set("recedbillnumber", billNo);
        }
    }

    public static void deleteRecedBillEntry(DynamicObject detail) {
        detail.getDynamicObjectCollection(ENTRY).clear();
    }

    /** The numbers of the bills the details are linked to, without repeats. */
    public static List<String> getRecedBillNumber(DynamicObject[] details) {
        List<String> numbers = new ArrayList<>();
        for (DynamicObject detail : details) {
            DynamicObjectCollection rows = detail.getDynamicObjectCollection(ENTRY);
            List<String> own = new ArrayList<>();
            rows.forEach(row -> own.add(row.getString("e_recedbillnumber")));
            if (rows.isEmpty()) {
                own.add(detail.getString("recedbillnumber"));
            }
            own.stream().filter(BeiHelper::isNotEmpty).filter(no -> !numbers.contains(no)).forEach(numbers::add);
        }
        return numbers;
    }

    /**
     * Resets the bill's matched amounts to what its other linked details still hold: the details being
     * cancelled are left out, debit details count on the pay side and credit details on the receipt side.
     */
    public static void initMatchAmountInCancelMatch(List<Long> transDetailIds, DynamicObject bill) {
        BigDecimal pay = BigDecimal.ZERO;
        BigDecimal rec = BigDecimal.ZERO;
        QFilter filter = new QFilter(ENTRY + ".e_recedbillid", "=", bill.getPkValue())
                .and("id", "not in", transDetailIds);
        for (DynamicObject row : QueryServiceHelper.query("bei_transdetail_cas", "id,debitamount," + ENTRY + ".e_amount", filter.toArray())) {
            if (row.getBigDecimal("debitamount").signum() != 0) {
                pay = pay.add(row.getBigDecimal(ENTRY + ".e_amount"));
            } else {
                rec = rec.add(row.getBigDecimal(ENTRY + ".e_amount"));
            }
        }
        MatchAmountDealHelper.resetHead(bill, pay, rec);
    }

    /** Bills a detail can be matched with: past the save status and, when asked, not yet fully matched. */
    public static QFilter getBillFilter(MatchBizTypeEnum tMatchBizType, boolean notFullyMatched) {
        QFilter filter = new QFilter("billstatus", "!=", BillStatusEnum.SAVE.getValue());
        return notFullyMatched ? filter.and("matchflag", "!=", "1") : filter;
    }

    /** Bills whose check flag field is empty (true) or filled (false). */
    public static QFilter getBankCheckFlagFilter(MatchBizTypeEnum tMatchBizType, boolean isEmpty) {
        return isEmpty ? QFilter.isNull(getBankCheckFlagField(tMatchBizType)) : QFilter.isNotNull(getBankCheckFlagField(tMatchBizType));
    }

    /** Bills whose check flag is one of the given flags. */
    public static QFilter getBankCheckFlagFilter(MatchBizTypeEnum tMatchBizType, Set<String> bankCheckFlags) {
        return new QFilter(getBankCheckFlagField(tMatchBizType), "in", bankCheckFlags);
    }

    /** The fields the match amounts are kept in, besides the ones the match itself reads. */
    public static List<String> getBillFieldList(String billEntityKey) {
        List<String> fields = new ArrayList<>(Arrays.asList("billstatus", "matchflag", "matchamountpay", "matchamountrec"));
        if ("cas_recbill".equals(billEntityKey)) {
            fields.add("currency");
        } else if ("fca_transupbill".equals(billEntityKey) || "fca_transdownbill".equals(billEntityKey)) {
            fields.addAll(Arrays.asList("entrys.id", "entrys.entrymatchamount", "entrys.entrymatchflag"));
        } else if ("cas_agentpaybill".equals(billEntityKey)) {
            fields.addAll(Arrays.asList("entry.id", "entry.e_payamount", "entry.entrymatchamount", "entry.entrymatchflag"));
        }
        return fields;
    }

    private static String getBankCheckFlagField(MatchBizTypeEnum tMatchBizType) {
        switch (tMatchBizType) {
            case AGENTPAY:
                return "entry.e_bankcheckflag";
            case TRANSDOWN:
            case TRANSUP:
                return "entrys.bankcheckflag";
            case TRANSHANDLE:
                return "beibankcheckflag";
            default:
                return "bankcheckflag";
        }
    }
}
