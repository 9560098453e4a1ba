/*
 * Configures the base account task to run the detaildownschedule operation on am_acctbank_schedule
 * records whose issetbankinterface is "1", with isTaskByAccount returning true.
 */
package kd.tmc.bei.business.task;

import kd.bos.orm.query.QFilter;

/**
 * 调度任务：按账户下载交易明细（参数 bankaccountnumber、schedule_cycle），运行账户调度上的明细下载操作
 */
public class TransDetailDownScheduleTask extends BeiAccountTask {

    @Override
    protected boolean isTaskByAccount() {
        return true;
    }

    @Override
    protected QFilter getQfilter() {
        return new QFilter("issetbankinterface", "=", "1");
    }

    @Override
    protected String getOperationKey() {
        return "detaildownschedule";
    }

    @Override
    protected String getEntityNumber() {
        return "am_acctbank_schedule";
    }
}
