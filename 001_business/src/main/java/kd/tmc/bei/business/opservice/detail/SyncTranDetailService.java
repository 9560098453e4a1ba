/*
 * Transaction detail sync operation that reads a date range and the chosen bank accounts from the
 * selected record. It submits one SyncTransDetailTask through
 * ThreadPools.executeOnceIncludeRequestContext under the name "synctrans", passing this
 * operation's result object to the task. With zero records, or more than one, nothing is
 * submitted.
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
 * @Description: 同步交易明细
 */
public class SyncTranDetailService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> lst = new ArrayList<>(6);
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
            DynamicObjectCollection accountbanks = dataEntities[0].getDynamicObjectCollection("accountbank");
            // Each multi-select entry is unwrapped through "fbasedataid" to the bank account it
            // refers to.
            List<DynamicObject> accountList =  accountbanks.stream()
                    .map(t -> t.getDynamicObject("fbasedataid"))
                    .collect(Collectors.toList());
            // The unwrapped accounts are rewrapped in a new DynamicObjectCollection that takes the
            // original collection's type and parent.
            ThreadPools.executeOnceIncludeRequestContext("synctrans", new SyncTransDetailTask(startdate, enddate ,this.operationResult , new DynamicObjectCollection(accountbanks.getDynamicObjectType(),accountbanks.getParent(), accountList)));
        }
    }
}
