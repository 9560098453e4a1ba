/*
 * Result of an electronic balance statement query: an error message with a getter and setter, and
 * a count that can be set.
 */
package kd.tmc.bei.business.opservice.result;

/**
 * @Description: 电子余额对账单查询结果
 **/
public class ElecBalanceResult {

    private String errMsg; // 错误信息，为空表示成功

    private int count; // 新增条数

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
