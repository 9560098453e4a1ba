// Replacement of the shared treasury library's operation plug-in: maps its validator and service onto the op hooks.
package kd.tmc.fbp.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public class TmcOperationServicePlugIn extends AbstractOperationServicePlugIn {
    private ITmcBizOppService service;

    public AbstractTmcBizOppValidator getBizOppValidator() {
        return null;
    }

    public ITmcBizOppService getBizOppService() {
        return null;
    }

    private ITmcBizOppService service() {
        if (service == null) {
            service = getBizOppService();
            if (service != null) {
                service.setOperationResult(getOperationResult());
                service.setOperationVariable(getOption().getVariables());
            }
        }
        return service;
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        AbstractTmcBizOppValidator validator = getBizOppValidator();
        if (validator != null) {
            e.getFieldKeys().addAll(validator.getSelector());
        }
        if (service() != null) {
            e.getFieldKeys().addAll(service().getSelector());
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        AbstractTmcBizOppValidator validator = getBizOppValidator();
        if (validator != null) {
            validator.setEntityKey(getEntityKey());
            e.addValidator(validator);
        }
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        if (service() != null) {
            service().beforeProcess(e.getDataEntities());
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        if (service() != null) {
            service().process(e.getDataEntities());
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        if (service() != null) {
            service().beforeCommit(e.getDataEntities());
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        if (service() != null) {
            service().afterProcess(e.getDataEntities());
        }
    }
}
