/*
 * Holds the inputs for a bank balance query, set once through the constructor: an optional
 * currency, the date range and the account ids. SyncBalanceTask passes a null currency.
 */
package kd.tmc.bei.business.opservice.param;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description: 银行余额查询入参封装
 **/
public class BalanceQueryParam {

    private DynamicObject currency; // 币别，为空查全部币别

    private Date beginDate; // 开始日期

    private Date endDate; // 结束日期

    /**
     * The list is stored as passed, not copied.
     */
    private List<Long> idList; // 账户id集合

    public BalanceQueryParam(DynamicObject currency, Date beginDate, Date endDate, List<Long> idList) {
        this.currency = currency;
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.idList = idList;
    }

    public DynamicObject getCurrency() {
        return currency;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public List<Long> getIdList() {
        return idList;
    }
}
