/*
 * Receipt sync operation that reads a start date, an end date and the chosen bank accounts from
 * the selected record. It hands them to one SyncReceiptTask, submitted through
 * ThreadPools.executeOnce under the name "syncreceipt". The task writes its outcome into this
 * operation's shared result. With zero records, or more than one, nothing is submitted.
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

public class SyncReceiptService extends AbstractTmcBizOppService {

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
            // Entries of the multi-select field are unwrapped through "fbasedataid" into the
            // account objects themselves.
            List<DynamicObject> accountBankList =  accountBanks.stream()
                    .map(accountBank -> accountBank.getDynamicObject("fbasedataid"))
                    .collect(Collectors.toList());
            ThreadPools.executeOnce("syncreceipt",new SyncReceiptTask(startdate, enddate ,this.operationResult , accountBankList));
        }
    }
}
