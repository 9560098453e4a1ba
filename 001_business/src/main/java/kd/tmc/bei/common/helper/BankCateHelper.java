/*
 * Finds the bank category id of an account's bank by loading its bd_accountbanks record.
 */
package kd.tmc.bei.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 银行类别
 */
public class BankCateHelper {

    /** 银行账户（或子账户）开户行的银行类别 id，无账户或无类别时为 null */
    public static Long getBankCateId(DynamicObject accountBank) {
        if (accountBank == null) {
            return null;
        }
        DynamicObject account = BusinessDataServiceHelper.loadSingle(accountBank.getPkValue(), "bd_accountbanks");
        // If the account cannot be loaded, or the category id is 0, the method returns null, so
        // callers never receive 0.
        long bankCateId = account == null ? 0L : account.getLong("bank.bank_cate.id");
        return bankCateId == 0L ? null : bankCateId;
    }
}
