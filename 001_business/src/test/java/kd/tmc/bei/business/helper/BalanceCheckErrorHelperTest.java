package kd.tmc.bei.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

class BalanceCheckErrorHelperTest {

    @BeforeEach
    void clear() {
        Store.clear();
    }

    private static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    @Test
    void comparesTheDayBalanceWithTheLastBalanceAndTheDetails() {
        Date day = DateUtils.stringToDate("2024-03-01", "yyyy-MM-dd");
        DynamicObject org = save("bos_org", "number", "ORG1");
        DynamicObject cny = save("bd_currency", "number", "CNY");
        DynamicObject usd = save("bd_currency", "number", "USD");
        DynamicObject account = save("bd_accountbanks", "company", org, "bankaccountnumber", "6222");
        save("bei_bankbalance", "accountbank", account, "currency", cny, "bizdate", DateUtils.getLastDay(day, 3), "amount", new BigDecimal(1000));
        save("bei_bankbalance", "accountbank", account, "currency", cny, "bizdate", day, "amount", new BigDecimal(1250));
        save("bei_transdetail", "accountbank", account, "currency", cny, "bizdate", day, "creditamount", new BigDecimal(300));
        save("bei_transdetail", "accountbank", account, "currency", cny, "bizdate", day, "debitamount", new BigDecimal(100));
        save("bei_transdetail", "accountbank", account, "currency", usd, "bizdate", day, "creditamount", new BigDecimal(5));

        List<Map<String, Object>> records = BalanceCheckErrorHelper.getAllBalanceRecord(day,
                new QFilter("company.id", "in", org.getPkValue()), new QFilter("bizdate", "=", day));

        assertEquals(2, records.size());
        Map<String, Object> cnyRecord = records.get(0);
        assertEquals(2, cnyRecord.get("count"));
        assertEquals(0, new BigDecimal(1000).compareTo((BigDecimal) cnyRecord.get("lstbalance")));
        assertEquals(0, new BigDecimal(1200).compareTo((BigDecimal) cnyRecord.get("balance")));
        assertEquals(0, new BigDecimal(1250).compareTo((BigDecimal) cnyRecord.get("amount")));
        assertEquals(false, cnyRecord.get("checkresult"));
        assertEquals("余额与交易明细不一致", cnyRecord.get("checkresultdesc"));
        assertEquals(usd.getPkValue(), ((DynamicObject) records.get(1).get("currency")).getPkValue());
        assertEquals("当日余额缺失", records.get(1).get("checkresultdesc"));
    }
}
