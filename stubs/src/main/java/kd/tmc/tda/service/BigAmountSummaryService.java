// Stand-in for the treasury analysis app's big-amount statistics: keeps the bill numbers of the details it is given (tda_bigamount).
package kd.tmc.tda.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BigAmountSummaryService {

    public void batchBigAmount(List<String> billnos) {
        delTransDetailData(billnos);
        for (String billno : billnos) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("tda_bigamount");
            row.set("billno", billno);
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
    }

    public void delTransDetailData(List<String> billnos) {
        DeleteServiceHelper.delete("tda_bigamount", new QFilter("billno", "in", billnos).toArray());
    }
}
