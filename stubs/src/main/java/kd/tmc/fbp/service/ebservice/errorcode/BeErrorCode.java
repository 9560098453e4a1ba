// Replacement of the shared treasury library's bank-interconnect error codes.
package kd.tmc.fbp.service.ebservice.errorcode;

import kd.bos.exception.ErrorCode;

public class BeErrorCode {

    public ErrorCode COMMON() {
        return new ErrorCode("tmc.bei.COMMON", "%s");
    }

    public ErrorCode ONLINEQUERY_ERROR() {
        return new ErrorCode("tmc.bei.ONLINEQUERY_ERROR", "Online query failed:%s");
    }

    public ErrorCode CONNECT_ERR() {
        return new ErrorCode("tmc.bei.CONNECT_ERR", "Cannot connect to the bank gateway: %s");
    }
}
