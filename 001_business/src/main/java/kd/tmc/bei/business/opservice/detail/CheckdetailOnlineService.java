/*
 * Queries bank balances online for the grid rows the user selected and fails the whole operation
 * with one combined message if any query reports an error. The operation variable "selected" holds
 * a JSON list of zero-based row indexes. Each matching row's currency, business date and bank
 * account form one single-day balance query. The shared operation result is overwritten for each
 * row, and the first error of each failing row is collected for the final exception.
 */
package kd.tmc.bei.business.opservice.detail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.bei.business.ebservice.EBBalanceQueryService;
import kd.tmc.bei.business.opservice.helper.ErrorInfoHelper;
import kd.tmc.bei.business.opservice.param.BalanceQueryParam;
import kd.tmc.bei.business.opservice.result.BalanceResult;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.service.ebservice.errorcode.BeErrorCode;
import kd.tmc.fbp.service.ebservice.exception.BEBizException;

/**
 * @Description: 联机核对交易明细
 */
public class CheckdetailOnlineService extends AbstractTmcBizOppService {
    private static final Log logger = LogFactory.getLog(CheckdetailOnlineService.class);
    @Override
    public List<String> getSelector() {
        List<String> list = new ArrayList<>(3);
        list.add("id");
        list.add("currency");
        list.add("bizdate");
        return list;
    }

    @Override
    public void process(DynamicObject[] data) throws KDException {
        String selected = operationVariable.get("selected");
        // The list is compared with each row's one-based "seq" minus one, so it is read as
        // zero-based indexes.
        List seqList = SerializationUtils.fromJsonString(selected, List.class);
        // Only the first data entity is read; the rows of its "entryentity" are the balance lines.
        DynamicObjectCollection balances = (DynamicObjectCollection) data[0].get("entryentity");
        List<OperateErrorInfo> errors = new ArrayList<>();
        for (DynamicObject balance : balances) {
            // Example: the row with seq 3 is queried only when the list contains 2.
            if(seqList.contains((Integer) balance.get("seq")-1)) {
                DynamicObject currency = balance.getDynamicObject("currency");
                Date bizdate = balance.getDate("bizdate");
                List<Long> idList = Collections.singletonList((Long) balance.getDynamicObject("accountbank").getPkValue());
                // Start and end date are both the row's business date, so each query covers one
                // day for one account.
                BalanceQueryParam balanceQueryParam = new BalanceQueryParam(currency, bizdate, bizdate, idList);
                List<BalanceResult> balanceResults = new EBBalanceQueryService(balanceQueryParam).queryBatchBalance();
                List<OperateErrorInfo> operateErrorInfos = ErrorInfoHelper.convertBalanceErrorInfos(balanceResults);
                if (!CollectionUtils.isEmpty(operateErrorInfos)) {
                    operationResult.setSuccess(false);
                    operationResult.setAllErrorInfo(operateErrorInfos);
                    this.operationResult.setShowMessage(false);
                } else {
                    operationResult.setSuccess(true);
                }
                // The result was just rewritten for this row, so its success flag reflects only
                // this row, and its first error info is kept.
                if(!operationResult.isSuccess()) errors.add(operationResult.getAllErrorInfo().get(0));
            }
        }
        // Every selected row has been queried before this point. The errors are joined, each on a
        // new line, into one BEBizException, so a single failing row fails the operation.
        if (errors.size() > 0) {
            StringBuilder errorMsg = new StringBuilder();
            for (IOperateInfo iOperateInfo : errors) {
                errorMsg.append('\n').append(iOperateInfo.getMessage());
            }
            operationResult.setShowMessage(false);
            throw new BEBizException(new BeErrorCode().ONLINEQUERY_ERROR(),new String[]{errorMsg.toString()});
        }
    }
}
