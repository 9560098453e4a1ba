/*
 * Per-account download result with no fields of its own, so ErrorInfoHelper handles it as a
 * BalanceResult.
 */
package kd.tmc.bei.business.opservice.result;

/**
 * @Description: 交易明细下载结果：一个账户一条，同余额查询结果
 **/
public class TransDetailResult extends BalanceResult {

    public TransDetailResult(Long accountId) {
        super(accountId);
    }
}
