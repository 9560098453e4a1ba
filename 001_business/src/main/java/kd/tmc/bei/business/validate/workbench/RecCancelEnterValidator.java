/*
 * Checks whether a batch of bank transaction details may have their entry cancelled, and adds an
 * error message for every rule a record breaks rather than stopping at the first one. A first pass
 * checks each record's own fields: its data source together with the ifm001 parameter, its entry
 * status and its entry way. The same pass collects detail ids and claim notice numbers. Those
 * values then drive batch loads of transfer, receipt and payment bills that are not in SAVE
 * status, plus claim and claim-center bills. A second pass flags each record whose downstream bill
 * numbers match any loaded bill.
 */
package kd.tmc.bei.business.validate.workbench;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.bei.business.helper.AutoMatchHelper;
import kd.tmc.bei.common.enums.BillStatusEnum;
import kd.tmc.bei.common.enums.DataSourceEnum;
import kd.tmc.bei.common.enums.ReceredWayEnum;
import kd.tmc.bei.common.helper.BeiHelper;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;

/**
 * 	交易明细取消入账校验器
 */
public class RecCancelEnterValidator extends AbstractValidator {
	
	
	/**
	 * Used only to record failures when reading the ifm001 parameter.
	 */
	private static Log logger = LogFactory.getLog(RecCancelEnterValidator.class);

	@Override
	public void validate() {
		
		// detailIds holds the primary key of every record, and claimNos holds only non-empty claim
		// notice numbers; both feed single batch queries instead of one query per record.
		ArrayList<Object> detailIds = new ArrayList<Object>();
		ArrayList<Object> claimNos = new ArrayList<Object>();
		
		for (ExtendedDataEntity data : this.dataEntities) {
			DynamicObject detailData = data.getDataEntity();
			
			// 数据来源为内部金融时不允许取消入账（参数 ifm001 支持取消入账时除外）
			String dataSource = detailData.getString("datasource");
			// The parameter is read per company, so records from different companies in one batch
			// can get different answers.
			String appId = AppMetadataCache.getAppInfo("ifm").getId();
			DynamicObject company = detailData.getDynamicObject("company");
			boolean isSupCancelEntry = false;
			
			// Any exception here, including a null company, is logged and leaves isSupCancelEntry
			// false, so IFM-sourced records are then rejected.
			try {
				isSupCancelEntry = (Boolean) SystemParamServiceHelper.getAppParameter(appId, "08", company.getLong("id"), "ifm001");
			} catch (Exception e) {
				logger.error(e);
			}
			
			// Example: datasource FROMIFM with the parameter false gives an error, while the same
			// record with the parameter true passes this check.
			if (DataSourceEnum.FROMIFM.getValue().equals(dataSource) && !isSupCancelEntry) {
				String msg = ResManager.loadKDString("交易明细数据来源为内部金融时，不允许取消入账", "PassiveCancelEnterValidator_0", "tmc-bei-business", new Object[0]);
				addMessage(data, msg, ErrorLevel.Error);
			}
			
			// Keys are collected even for records already rejected above, so they still take part
			// in the batch queries.
			detailIds.add(detailData.getPkValue());
			String claimnoticebillno = detailData.getString("claimnoticebillno");
			if(claimnoticebillno!=null && !"".equals(claimnoticebillno)) {
				claimNos.add(claimnoticebillno);
			}
			
			// 只有“已入账”状态的交易明细才能取消入账
			String receredtype = detailData.getString("receredtype");
			// Only the Pending value is rejected; any other receredtype passes this check.
			if (ReceredtypeEnum.Pending.getValue().equals(receredtype)) {
				String msg = ResManager.loadKDString("只有“已入账”状态的交易明细才能进行取消入账。", "RecCancelEnterValidator_0", "tmc-bei-business", new Object[0]);
				addMessage(data, msg, ErrorLevel.Error);
			}
			
			// 只有通过按规则入账或手工入账操作成功以后的交易明细，才能够取消入账。
			String receredway = detailData.getString("receredway");
			// Entry ways CLAIM, BEIPAY and AUTOMATCH are rejected, and the message inserts the
			// record's billno at %s.
			if (ReceredWayEnum.CLAIM.getValue().equals(receredway)
					|| ReceredWayEnum.BEIPAY.getValue().equals(receredway)
					|| ReceredWayEnum.AUTOMATCH.getValue().equals(receredway)) {
				String billno = detailData.getString("billno");
				String format = ResManager.loadKDString("操作失败！交易明细（编号：%s）不是经入账操作的记录。"
						+ "只有通过“按规则入账”或“手工入账”或“确认已入账”或“手工合并入账”操作成功的交易明细，才能取消入账。",
						"RecCancelEnterValidator_1", "tmc-bei-business", new Object[0]);
				String msg = String.format(format, billno);
				addMessage(data, msg, ErrorLevel.Error);
			}
			
		}
		
		// The filter stays null when the batch is empty.
		QFilter filter = null;
		if(detailIds.size()>0) {
			filter = new QFilter("sourcebillid", "in", detailIds);
		}

		// Excluding SAVE status means every bill loaded below blocks cancellation if its number is
		// linked to a record.
		QFilter billstatusFilter = new QFilter("billstatus", "!=", BillStatusEnum.SAVE.getValue());
		
		// For HANDMERGE records, the recedbillnumber values are gathered so merged transfer bills
		// can also be found by billno.
		Set<String> recedbillnumberSet = Arrays.stream(dataEntities) // 交易明细
				.filter(o -> ReceredWayEnum.HANDMERGE.getValue().equals(o.getDataEntity().getString("receredway")))
				.map(o -> o.getDataEntity().getString("recedbillnumber"))
				.filter(o -> BeiHelper.isNotEmpty(o))
				.collect(Collectors.toSet());

		// Merged numbers are OR'ed in only when the id filter exists.
		if (BeiHelper.isNotEmpty(recedbillnumberSet) && recedbillnumberSet.size() > 0 && null != filter) { // 是否合并入账
			filter = filter.or(new QFilter("billno", "in", recedbillnumberSet));
		}
		// Transfer bills are loaded before claim numbers are added, so this query never matches on
		// sourcebillnumber.
		DynamicObject[] businessBillArrFca = BusinessDataServiceHelper.load("fca_transupbill",
				"id,billstatus,billno,sourcebillid", // 划拨单
				new QFilter[] { filter, billstatusFilter });
		
		// From here on the filter covers source ids, merged bill numbers and claim numbers, and
		// the receipt and payment queries reuse it.
		if(claimNos.size()>0) {
			if(filter!=null) {
				filter = filter.or(new QFilter("sourcebillnumber", "in", claimNos));
			}else {
				filter = new QFilter("sourcebillnumber", "in", claimNos);
			}
		} 
		DynamicObject[] businessBillArr = BusinessDataServiceHelper.load("cas_recbill", "id,billstatus,billno,org,bankcheckflag,sourcebillid,sourcebilltype",
				new QFilter[] { filter, billstatusFilter });
		
		DynamicObject[] cas_claimbills = null;
		DynamicObject[] claimBills = null;
		
		// Without claim numbers both arrays stay null, and the claim checks in the second pass are
		// skipped.
		if(claimNos.size()>0) {
			// Only claim bills with claimtype "1" are loaded.
			QFilter claimno = new QFilter("claimno", "in", claimNos);
			QFilter qFilter = new QFilter("claimtype", "=", "1");
			cas_claimbills = BusinessDataServiceHelper.load("cas_claimbill",
					"id,claimno", // 认领单
					new QFilter[] { claimno, qFilter });
			
			// Claim-center bills are matched by billno and limited to isunclaim "1".
			claimBills = BusinessDataServiceHelper.load("cas_claimcenterbill",
					"billno", // 认领中心的单据
					new QFilter[] { new QFilter("billno", "in", claimNos),
							            new QFilter("isunclaim", "=", "1")});
		}

		// Downstream bill numbers for the whole batch are OR'ed into the filter so payment bills
		// are found by their own billno.
		List<String> allRecedBillNumbers = AutoMatchHelper.getRecedBillNumber(Arrays.stream(dataEntities).map(o -> o.getDataEntity()).toArray(DynamicObject[]::new));
		DynamicObject[] businessBillR = BusinessDataServiceHelper.load("cas_paybill", // 付款单
				"id,billno,billstatus", new QFilter[] { filter.or(new QFilter("billno", "in", allRecedBillNumbers)), billstatusFilter });
		
		
		for (ExtendedDataEntity data : this.dataEntities) {
			
			DynamicObject transbill = data.getDataEntity();
			String claimnoticebillno = transbill.getString("claimnoticebillno");
			String billno = transbill.getString("billno");
			// A record is blocked only when a loaded bill's billno appears in its own list, not
			// merely because the batch filter matched that bill.
			List<String> recedBillNumbers = AutoMatchHelper.getRecedBillNumber(new DynamicObject[] { transbill }); // 入账生成的下游单据编号
			
			// 交易明细对应的收款单 不是暂存状态
			boolean result = Arrays.stream(businessBillArr)
					              .anyMatch(businessBill -> recedBillNumbers.contains(businessBill.getString("billno"))
					              );
			if (result) {
				String format = ResManager.loadKDString("操作失败！交易明细（编号：%s）生成的收款单不是暂存状态，不能取消入账，请先对收款单进行处理。",
						"RecCancelEnterValidator_2", "tmc-bei-business", new Object[0]);
				
				String msg = String.format(format, billno);
				addMessage(data, msg, ErrorLevel.Error);
			}
			
			// 交易明细对应的付款单 不是暂存状态
			result = Arrays.stream(businessBillR)
				          .anyMatch(businessBill -> recedBillNumbers.contains(businessBill.getString("billno")));
			if (result) {
				String format = ResManager.loadKDString("操作失败！交易明细（编号：%s）生成的付款单不是暂存状态，不能取消入账，请先对付款单进行处理。",
						"RecCancelEnterValidator_22", "tmc-bei-formplugin", new Object[0]);
				String msg = String.format(format, billno);
				addMessage(data, msg, ErrorLevel.Error);
			}
			
			// 交易明细对应的划拨单 不是暂存状态
			result = Arrays.stream(businessBillArrFca)
					              .anyMatch(businessBill -> recedBillNumbers.contains(businessBill.getString("billno"))
					              );
			if (result) {
				String format = ResManager.loadKDString("操作失败！交易明细（编号：%s）生成的划拨单不是暂存状态，不能取消入账，请先对划拨单进行处理。",
						"RecCancelEnterValidator_20", "tmc-bei-business", new Object[0]);
				String msg = String.format(format, billno);
				addMessage(data, msg, ErrorLevel.Error);
			}
			
			// 已发生收款业务变更的认领单
			if(BeiHelper.isNotEmpty(cas_claimbills) && cas_claimbills.length>0){
				// Each claim bill whose claimno equals this record's claim notice number adds a
				// message, so duplicate claim bills add repeated messages.
				for (DynamicObject cas_claimbill : cas_claimbills) {
					String claimBillClaimno = cas_claimbill.getString("claimno");
					if (claimnoticebillno != null && claimnoticebillno.equals(claimBillClaimno)) {
						String format = ResManager.loadKDString("交易明细（编号：%s）已经发生了收款业务变更操作,请先进行收款业务变更处理。",
								"RecCancelEnterValidator_3", "tmc-bei-business", new Object[0]);
						String msg = String.format(format, billno);
						addMessage(data, msg, ErrorLevel.Error);
					}
				}
			}
			
			if(BeiHelper.isNotEmpty(claimBills) && claimBills.length>0){//认领中心的单据不能做取消入账操作
				for (DynamicObject claimBill : claimBills) {
					String claimBillBillno = claimBill.getString("billno");
					// equals is called on the loaded billno, so a null claimnoticebillno simply
					// fails to match.
					if(claimBillBillno.equals(claimnoticebillno)) {
						String format = ResManager.loadKDString("交易明细（编号：%s）为经未认领入账的数据,请到认领中心取消入账。",
								"RecCancelEnterValidator_4", "tmc-bei-business", new Object[0]);
						String msg = String.format(format, billno);
						addMessage(data, msg, ErrorLevel.Error);
					}
				}
			}
			
		}
		
	}
}
