/*
 * Builds request log info for bank bills from the first bill's entity name and company.
 */
package kd.tmc.bei.business.ebservice.log;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;

/**
 * 银行单据请求日志信息：实体与单据的公司
 */
public class BankLogInfoFactory {

    public static BankLogInfo generateBankLogInfo(List<DynamicObject> bankBills) {
        // Only the first bill is read, so an empty list throws an IndexOutOfBoundsException.
        DynamicObject bill = bankBills.get(0);
        BankLogInfo bankLogInfo = new BankLogInfo();
        bankLogInfo.setEntityName(bill.getDataEntityType().getName());
        bankLogInfo.setOrgid(bill.getLong("company.id"));
        return bankLogInfo;
    }
}
