/*
 * Form plugin for the dialog that regenerates balances. On new data it fills the multi-select
 * company field from the companyIdList custom parameter without firing change events. After a
 * successful syncautobalance operation it passes the operation message back to the parent view and
 * closes.
 */
package kd.tmc.bei.formplugin.detail;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * 账户余额补生成界面：预置离线明细列表所选的公司，补生成成功后把提示信息返回列表并关闭
 */
public class SyncAutoBalanceEdit extends AbstractTmcBillEdit {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        List<Object> companyIdList = this.getView().getFormShowParameter().getCustomParam("companyIdList");
        // If companyIdList is missing or empty, the company field stays empty and no organisations
        // are loaded.
        if (!EmptyUtil.isEmpty(companyIdList)) {
            DynamicObject[] companies = TmcDataServiceHelper.load(companyIdList.toArray(), EntityMetadataCache.getDataEntityType("bos_org"));
            // Sets the preset companies without triggering the model's data-changed handlers.
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "company",
                    TmcDataServiceHelper.generateMultiPropValue(this.getModel().getDataEntity(), "company", companies));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult result = args.getOperationResult();
        // 服务把提示信息以 Base64 序列化的 List<String> 放在 message 中，原样返回列表
        if ("syncautobalance".equals(args.getOperateKey()) && result != null && result.isSuccess()) {
            Map<String, String> returnData = new HashMap<>(1);
            returnData.put("message", result.getMessage());
            // Returns the data first and then closes the dialog. A failed operation, or any other
            // operation, leaves the dialog open.
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }
}
