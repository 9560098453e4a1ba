/*
 * Result of an electronic receipt download, holding only an error message.
 */
package kd.tmc.bei.business.opservice.result;

/**
 * @Description: 电子回单下载结果
 **/
public class ElecReceiptResult {

    private String errMsg; // 错误信息，为空表示成功

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
