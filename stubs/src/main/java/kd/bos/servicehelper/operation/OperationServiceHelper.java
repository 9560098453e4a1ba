// Stand-in for the platform's operation service: runs the operation plug-ins registered in metadata.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * Runs a fixed set of operation keys, plus the plug-ins and validators registered in local
 * metadata. The platform instead takes each operation's type and settings from the entity's form
 * metadata.
 */
public class OperationServiceHelper {
    /** The standard operations that set one field and save the rows: key → {field, value}. */
    private static final Map<String, String[]> STATE_OPS = new HashMap<>();

    static {
        STATE_OPS.put("submit", new String[]{"billstatus", "B"});
        STATE_OPS.put("unsubmit", new String[]{"billstatus", "A"});
        STATE_OPS.put("audit", new String[]{"billstatus", "C"});
        STATE_OPS.put("enable", new String[]{"enable", "1"});
    }

    public static OperationResult executeOperate(String operateKey, String entity, Object[] pkIds, OperateOption option) {
        return executeOperate(operateKey, entity, BusinessDataServiceHelper.load(pkIds, new DynamicObjectType(entity)), option);
    }

    public static OperationResult executeOperate(String operateKey, String entity, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugIns = Metadata.create("op." + entity + "." + operateKey);
        for (AbstractOperationServicePlugIn p : plugIns) {
            p.init(entity, operateKey, option, result);
            p.onPreparePropertys(new PreparePropertysEventArgs());
        }
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn p : plugIns) {
            p.onAddValidators(validatorArgs);
        }
        ExtendedDataEntity[] extended = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            String billno = dataEntities[i].getString("billno");
            if ("save".equals(operateKey) && (billno == null || billno.isEmpty())) {
                String number = CodeRuleServiceHelper.getNumber(entity, dataEntities[i], null);
                if (number != null) {
                    dataEntities[i].set("billno", number);
                }
            }
            extended[i] = new ExtendedDataEntity(dataEntities[i]);
        }
        Set<DynamicObject> failed = new LinkedHashSet<>();
        for (AbstractValidator v : validatorArgs.getValidators()) {
            v.setOperateKey(operateKey);
            v.setOption(option);
            v.setDataEntities(extended);
            v.validate();
            for (Map.Entry<ExtendedDataEntity, List<String>> e : v.getErrors().entrySet()) {
                failed.add(e.getKey().getDataEntity());
                for (String msg : e.getValue()) {
                    result.getValidateResult().getAllErrorInfo().add(new OperateErrorInfo(msg, ErrorLevel.Error, e.getKey().getBillPkId()));
                }
            }
        }
        List<DynamicObject> passed = new ArrayList<>(Arrays.asList(dataEntities));
        passed.removeAll(failed);
        DynamicObject[] rows = passed.toArray(new DynamicObject[0]);
        if (!failed.isEmpty()) {
            result.setSuccess(false);
        }
        if (rows.length == 0 && dataEntities.length > 0) {
            return result;
        }
        for (AbstractOperationServicePlugIn p : plugIns) {
            p.beforeExecuteOperationTransaction(new BeforeOperationArgs(operateKey, rows));
        }
        // When a RuntimeException escapes, this restores an in-memory snapshot of the store. The
        // platform instead rolls back the database transaction the operation runs in.
        Object snapshot = Store.snapshot();
        try {
            for (AbstractOperationServicePlugIn p : plugIns) {
                p.beginOperationTransaction(new BeginOperationTransactionArgs(operateKey, rows));
            }
            if ("save".equals(operateKey)) {
                Store.save(rows);
            } else if ("delete".equals(operateKey)) {
                for (DynamicObject row : rows) {
                    Store.delete(entity, row.getPkValue());
                }
            } else if (STATE_OPS.containsKey(operateKey)) {
                String[] state = STATE_OPS.get(operateKey);
                for (DynamicObject row : rows) {
                    row.set(state[0], state[1]);
                }
                Store.save(rows);
            }
            for (DynamicObject row : rows) {
                result.getSuccessPkIds().add(row.getPkValue());
            }
            for (AbstractOperationServicePlugIn p : plugIns) {
                p.endOperationTransaction(new EndOperationTransactionArgs(operateKey, rows));
            }
        } catch (RuntimeException e) {
            Store.restore(snapshot);
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            result.getSuccessPkIds().clear();
            result.addErrorInfo(new OperateErrorInfo(e.getMessage(), ErrorLevel.Error, null));
            return result;
        }
        for (AbstractOperationServicePlugIn p : plugIns) {
            p.afterExecuteOperationTransaction(new AfterOperationArgs(operateKey, rows));
        }
        return result;
    }
}
