package kd.tmc.bei.business.opservice.result;

/**
 * @Description: 交易明细下载结果：一个账户一条
 **/
public class TransDetailResult {

    private Long accountId; // 银行账户id

    private String errMsg; // 错误信息，为空表示成功

    public TransDetailResult(Long accountId) {
        this.accountId = accountId;
    }

    public Long getAccountId() {
        return accountId;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
