/*
 * Balance sync operation that reads a start date, an end date and a multi-select list of bank
 * accounts from the selected record. It submits one SyncBalanceTask through
 * ThreadPools.executeOnce and shares this operation's result object with it. With zero records, or
 * more than one, nothing happens.
 */
package kd.tmc.bei.business.opservice.detail;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.threads.ThreadPools;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * @Description: 同步余额
 */
public class SyncBalanceService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> lst = new ArrayList<>(3);
        lst.add("startdate");
        lst.add("enddate");
        lst.add("accountbank");
        return lst;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        if(dataEntities.length == 1) {
            Date startdate = dataEntities[0].getDate("startdate");
            Date enddate = dataEntities[0].getDate("enddate");
            DynamicObjectCollection accountBanks = dataEntities[0].getDynamicObjectCollection("accountbank");
            // Each multi-select entry wraps its account in "fbasedataid"; the unwrapped accounts
            // are what the task receives.
            List<DynamicObject> accountBankList =  accountBanks.stream()
                    .map(accountBank -> accountBank.getDynamicObject("fbasedataid"))
                    .collect(Collectors.toList());
            ThreadPools.executeOnce("syncbalance",new SyncBalanceTask(startdate, enddate ,this.operationResult , accountBankList));
        }
    }
}
