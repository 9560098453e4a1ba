// Replacement of the shared treasury library's EBBizException: a business exception carrying a gateway error code.
package kd.tmc.fbp.service.ebservice.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class EBBizException extends KDBizException {
    private static final long serialVersionUID = 1L;

    public EBBizException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
