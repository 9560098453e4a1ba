/*
 * After a conversion step builds bills from a bank transaction detail, fills in two fields on each
 * new bill. It sets the payment identification whose type is "1", and it sets the sub-account on
 * the first entry row whenever the detail's counterparty account number matches a bank account.
 */
package kd.tmc.bei.formplugin.transbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class TransDetail2BillConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(getTgtMainType().getName());
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject upBill = entity.getDataEntity();
            Long sourceId = upBill.getLong("sourcebillid");
            // Bills whose source detail cannot be loaded are left as the converter produced them.
            DynamicObject transDetail = BusinessDataServiceHelper.loadSingle(sourceId, "bei_transdetail");
            if (transDetail != null) {
                // This lookup is the same for every bill but runs once per bill. When several
                // records match, the first one returned is used.
                DynamicObject[] payFlag = BusinessDataServiceHelper.load("cas_paymentidentify", "id",
                        new QFilter[] { new QFilter("type", "=", "1")});
                if (payFlag != null && payFlag.length != 0) {
                    upBill.set("payflag", payFlag[0]);
                }
                String oppbanknumber = transDetail.getString("oppbanknumber");
                if (StringUtils.isNotBlank(oppbanknumber)) {
                    // Matches on the account number only. When several accounts match, the first
                    // is used, and it is reloaded with all of its fields before it is assigned.
                    DynamicObject[] account = BusinessDataServiceHelper.load("bd_accountbanks", "id",
                            new QFilter[] {new QFilter("bankaccountnumber", "=", oppbanknumber)});
                    if (account != null && account.length > 0) {
                        DynamicObject sonAcct = BusinessDataServiceHelper.loadSingle(Long.valueOf(account[0].getLong("id")),"bd_accountbanks");
                        DynamicObjectCollection dynamicObjectCollection = upBill.getDynamicObjectCollection("entrys");
                        // Requires the bill to already have at least one row in "entrys"; only the
                        // first row receives the sub-account.
                        dynamicObjectCollection.get(0).set("subacct",sonAcct);
                    }
                }
            }
        }
    }

}
