// Replacement of the shared treasury library's gateway error codes.
package kd.tmc.fbp.service.ebservice.errorcode;

import kd.bos.exception.ErrorCode;

public class EBBizErrorCode {

    public ErrorCode RESPONSE_ISNULL() {
        return new ErrorCode("tmc.bei.RESPONSE_ISNULL", "The bank gateway returned an empty answer.");
    }
}
