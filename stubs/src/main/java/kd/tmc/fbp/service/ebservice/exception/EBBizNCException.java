// Replacement of the shared treasury library's EBBizNCException: a business exception carrying a gateway error code.
package kd.tmc.fbp.service.ebservice.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class EBBizNCException extends KDBizException {
    private static final long serialVersionUID = 1L;

    public EBBizNCException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
