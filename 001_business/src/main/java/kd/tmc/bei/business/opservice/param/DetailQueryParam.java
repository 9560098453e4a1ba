/*
 * Carries the inputs for fetching bank statement detail: a currency object, a begin and end date,
 * a list of ids and two flags. All of them are set through the constructor or setters and read
 * back unchanged by the getters.
 */
package kd.tmc.bei.business.opservice.param;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description: 获取银行对账单入参封装
 **/
public class DetailQueryParam {

    private DynamicObject curr;

    private Date beginDate; // 最后开始日期

    private Date endDate; // 最后结束日期

    private List<Long> idList; // 数据源主键

    private boolean isAsyncTask; // 是否调度任务

    /**
     * The constructor does not set this flag, so it stays false unless setDownloadFromBank is
     * called.
     */
    private boolean downloadFromBank; // 是否从银行下载

    /**
     * Leaves every reference field null and both flags false, to be filled in through the setters.
     */
    public DetailQueryParam() {

    }

    /**
     * @param curr        币别对象
     * @param beginDate   开始日期-格式化后
     * @param endDate     结束日期-格式化后
     * @param idList      账户id集合
     * @param isAsyncTask 是否调度任务
     */
    public DetailQueryParam(DynamicObject curr, Date beginDate, Date endDate,
                            List<Long> idList, boolean isAsyncTask) {
        // The list is stored by reference, so later changes to the caller's list show through
        // getIdList.
        this.curr = curr;
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.idList = idList;
        this.isAsyncTask = isAsyncTask;
    }

    public DynamicObject getCurr() {
        return curr;
    }

    public void setCurr(DynamicObject curr) {
        this.curr = curr;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public List<Long> getIdList() {
        return idList;
    }

    public void setIdList(List<Long> idList) {
        this.idList = idList;
    }

    public boolean isAsyncTask() {
        return isAsyncTask;
    }

    public void setAsyncTask(boolean asyncTask) {
        isAsyncTask = asyncTask;
    }

    public boolean isDownloadFromBank() {
        return downloadFromBank;
    }

    public void setDownloadFromBank(boolean downloadFromBank) {
        this.downloadFromBank = downloadFromBank;
    }
}
