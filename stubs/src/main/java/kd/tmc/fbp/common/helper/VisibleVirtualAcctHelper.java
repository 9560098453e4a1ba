// Replacement of the shared treasury library's virtual-account visibility filters.
package kd.tmc.fbp.common.helper;

import kd.bos.orm.query.QFilter;

public class VisibleVirtualAcctHelper {

    /** Bank accounts (bd_accountbanks) that are not virtual. */
    public static QFilter notVirtualAcctQf() {
        return new QFilter("isvirtual", "!=", Boolean.TRUE);
    }

    /** Rows whose accountbank is not one of the virtual bank accounts. */
    public static QFilter notVirtualAcctIdQf() {
        java.util.List<Object> ids = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject acct : kd.bos.servicehelper.BusinessDataServiceHelper.load("bd_accountbanks", "id",
                new QFilter("isvirtual", "=", Boolean.TRUE).toArray())) {
            ids.add(acct.getPkValue());
        }
        return new QFilter("accountbank.id", "not in", ids);
    }

    /** Bills whose bank account is not a virtual account. */
    public static QFilter notVirtualAcctToBillQf() {
        return new QFilter("accountbank.isvirtual", "!=", Boolean.TRUE);
    }
}
