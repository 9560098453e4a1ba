// Replacement of the shared treasury library's validator base: the selector and validate over the op's rows.
package kd.tmc.fbp.business.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

public abstract class AbstractTmcBizOppValidator extends AbstractValidator {

    public List<String> getSelector() {
        return new ArrayList<>();
    }

    @Override
    public void validate() {
        validate(getDataEntities());
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
    }
}
