/*
 * Holds the inputs for an electronic balance query: a bank and an organization as DynamicObject,
 * plus a begin and end date. Plain getters and setters expose them, and no value is checked.
 */
package kd.tmc.bei.business.opservice.param;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description: 电子余额查询入参封装
 **/
public class ElecBalanceQueryParam {

    private DynamicObject bankType; // 银行

    private DynamicObject org; // 会计主体

    private Date beginDate; // 开始日期

    private Date endDate; // 结束日期

    /**
     * @param bankType 银行对象
     * @param org      企业主体对象
     * @param beginDate      开始日期-格式化后
     * @param endDate       结束日期-格式化后
     */
    public ElecBalanceQueryParam(DynamicObject bankType, DynamicObject org,
                                 Date beginDate, Date endDate) {
        // No null or order check is made, so a null bank or a begin date after the end date is
        // passed on as given.
        this.bankType = bankType;
        this.org = org;
        this.beginDate = beginDate;
        this.endDate = endDate;
    }

    public DynamicObject getBankType() {
        return bankType;
    }

    public void setBankType(DynamicObject bankType) {
        this.bankType = bankType;
    }

    public DynamicObject getOrg() {
        return org;
    }

    public void setOrg(DynamicObject org) {
        this.org = org;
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
}
