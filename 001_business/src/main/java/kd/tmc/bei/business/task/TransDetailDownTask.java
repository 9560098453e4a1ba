/*
 * Configures the batch account task to run detaildownschedule on am_acctbank_schedule records
 * whose issetbankinterface is "1". The param map is not used in building the filter.
 */
package kd.tmc.bei.business.task;

import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * 调度任务：分批下载当日交易明细，每批账户调度加互斥锁后运行明细下载操作
 */
public class TransDetailDownTask extends AbstractAccountBatchTask {

    @Override
    protected QFilter getEntityQfilter(Map<String, Object> param) {
        return new QFilter("issetbankinterface", "=", "1");
    }

    @Override
    protected String getEntityNumber() {
        return "am_acctbank_schedule";
    }

    @Override
    protected String getOperationKey() {
        return "detaildownschedule";
    }

    /** 账户调度与银行账户同一主键 */
    @Override
    public String getAccountKey() {
        return "id";
    }
}
