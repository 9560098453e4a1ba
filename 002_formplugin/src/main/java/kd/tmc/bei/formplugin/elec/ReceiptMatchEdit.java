/*
 * Drives a form with two lists, electronic bank receipts and bank transaction details, and links a
 * receipt to its transactions in one of three ways: by hand, by an automatic rule-based
 * comparison, or by creating new transaction details from selected receipts. The receipt ids come
 * in with the form's show parameters. Both id sets live in the page cache as JSON under "ids" and
 * "detailids". Every list filter is rebuilt from those two entries, so each action that matches or
 * creates records first rewrites them and then calls refresh. Clicking a receipt row caches that
 * receipt's amounts, date and account and narrows the transaction list using the option
 * checkboxes. Changing an option reruns the same narrowing from that cache.
 */
package kd.tmc.bei.formplugin.elec;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.helper.HandMatchServiceHelper;
import kd.tmc.bei.common.enums.DataSourceEnum;
import kd.tmc.bei.common.enums.ReceiptMatchTypeEnum;
import kd.tmc.bei.common.helper.CodeRuleHelper;
import kd.tmc.bei.common.helper.SyncAutoBalanceHelper;
import kd.tmc.fbp.common.compare.api.CompareApi;
import kd.tmc.fbp.common.compare.api.impl.CompareApiImpl;
import kd.tmc.fbp.common.compare.result.CompareResult;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.helper.GenBankcheckCode;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 电子回单匹配插件
 */
public class ReceiptMatchEdit extends AbstractBillPlugIn implements ListRowClickListener {

    /**
     * Used only for info lines around automatic matching, receipt lookup on row click and the
     * balance step after generating transaction details.
     */
    private static final Log logger = LogFactory.getLog(ReceiptMatchEdit.class);

    /**
     * Runs before data is bound. It moves the caller's parameters into the page cache, because
     * later events read only the cache. It then limits the receipt list to the passed-in ids.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();

        // The value is parsed later as a JSON list of receipt ids. It becomes the master receipt
        // list that getElecFilter, automatic matching and both remove helpers read and rewrite.
        String ids = (String) fsp.getCustomParam("ids");
        this.getPageCache().put("ids", ids);

        // 查询界面添加的过滤条件
        String accountbanks = (String) fsp.getCustomParam("accountbanks");
        this.getPageCache().put("accountbanks", accountbanks);

        // The receipt list control key "billlistap_elec" is looked up by every handler. The
        // transaction list uses "billlistap_tran".
        BillList elecBillList = this.getControl("billlistap_elec");
        // 设置电子回单列表过滤条件
        if (this.getModel().getDataEntity() != null) {
            // Filters the receipt list by id in the cached "ids" list. The getDataEntity check
            // keeps the filter from being set when the model has no data entity yet.
            elecBillList.setFilter(getElecFilter());
        }
    }

    /**
     * Once data is bound, the first receipt row is selected, so the form opens with a receipt
     * already chosen.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 设置弹出界面默认选中列表第一个
        BillList billList = this.getControl("billlistap_elec");
        billList.selectRows(0);
    }

    /**
     * 点击事件
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Manual matching needs exactly one selected receipt. Any number of transaction rows
        // passes this branch, including none, and handCheck decides the rest.
        if ("handmatch".equals(key)) {
            BillList elecBillList = this.getControl("billlistap_elec");
            BillList tranBillList = this.getControl("billlistap_tran");
            ListSelectedRowCollection elecSelect = elecBillList.getSelectedRows();
            ListSelectedRowCollection tranSelect = tranBillList.getSelectedRows();
            if(elecSelect.size() != 1){
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5728\u94f6\u884c\u7535\u5b50\u56de\u5355\u5217\u8868\u9009\u4e2d\u4e00\u6761\u9700\u8981\u5339\u914d\u7684\u6570\u636e!", "ReceiptMatchEdit_0", "tmc-bei-formplugin", new Object[0]));
                return;
            }
            List<Long> elecIdList = getBillIdFromRow(elecSelect);
            List<Long> tranIdList = getBillIdFromRow(tranSelect);

            // 验证选中的银行交易明细中是否包含已匹配电子回单的数据
            DynamicObject[] selectedTransdetail =
                    BusinessDataServiceHelper.load("bei_transdetail", "id,ismatchereceipt,detailid", new QFilter[]{new QFilter("id", "in", tranIdList)});
            // Collects the flow numbers (detailid) of selected transactions that are already
            // marked as matched to a receipt. Any hit stops the match and lists those numbers, so
            // one transaction is not linked to a second receipt through this button.
            List<String> collect = Arrays.stream(selectedTransdetail).filter(e -> ((boolean) e.get("ismatchereceipt")))
                    .map(t -> t.getString("detailid")).collect(Collectors.toList());
            if (collect.size() != 0) {
                String join = String.join(",", collect);
                this.getView().showTipNotification(String.format(ResManager.loadKDString("\u4ea4\u6613\u6d41\u6c34\u53f7\u4e3a%s\u7684\u4ea4\u6613\u660e\u7ec6\u5df2\u5339\u914d\u7535\u5b50\u56de\u5355\uff0c\u4e0d\u80fd\u53c2\u4e0e\u5339\u914d!", "ReceiptMatchEdit_14", "tmc-bei-formplugin", new Object[0]), join));
                return;
            }

            // Only the ids reach handCheck. It reloads the full records itself.
            handCheck(elecIdList, tranIdList);
        } else if ("refresh".equals(key)) {
            //刷新操作
            refresh();
            BillList elecBillList = this.getControl("billlistap_elec");
            if(this.getPageCache().get("selectedElecBeforeIndex") != null){
                int rowIndex = Integer.parseInt(this.getPageCache().get("selectedElecBeforeIndex"));
                elecBillList.selectRows(rowIndex);
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("\u5237\u65b0\u6210\u529f", "ReceiptMatchEdit_11", "tmc-bei-formplugin", new Object[0]));

        } else if ("gentrandetail".equals(key)) {
            // 生成交易明细
            gentrandetail();
        }else if ("automatch".equals(key)) {
            // 自动匹配电子回单
            //获取电子回单列表和交易明细列表id集合
            String ids = this.getPageCache().get("ids");
            List<Object> elecAllList = JSON.parseArray(ids, Object.class);
            String detailids = this.getPageCache().get("detailids");
            List<Object> tranAllList = JSON.parseArray(detailids, Object.class);
            // setTranDetailFilter stores null when no candidate was found. The null check here
            // therefore also covers the case where the current filter left no transactions.
            if(elecAllList == null || elecAllList.size() == 0 || tranAllList == null || tranAllList.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("\u7535\u5b50\u56de\u5355\u6570\u636e\u6216\u4ea4\u6613\u660e\u7ec6\u6570\u636e\u4e0d\u80fd\u4e3a\u7a7a", "ReceiptMatchEdit_15", "tmc-bei-formplugin", new Object[0]));
                return;
            }
            logger.info("\u7535\u5b50\u56de\u5355\u6570\u91cf\uff1a{}, \u4ea4\u6613\u660e\u7ec6\u6570\u91cf\uff1a{}", elecAllList==null?0:elecAllList.size(), tranAllList==null?0:tranAllList.size());

            // 加载电子回单，校验电子回单号
            DynamicObject[] elecObjs = BusinessDataServiceHelper.load(elecAllList.toArray(new Object[0]),
                    MetadataServiceHelper.getDataEntityType("bei_elecreceipt"));
            // The receipt number check runs on the first loaded receipt only, before the whole
            // list is passed to the comparison.
            String receiptNo = elecObjs[0].getString("receiptno");
            if (EmptyUtil.isEmpty(receiptNo)) {
                this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u7535\u5b50\u56de\u5355\u7684\u7535\u5b50\u56de\u5355\u53f7\u4e3a\u7a7a\uff0c\u4e0d\u5141\u8bb8\u8fdb\u884c\u5339\u914d\u3002", "ReceiptMatchEdit_9", "tmc-bei-formplugin", new Object[0]));
                return;
            }
            autoCheck(elecAllList, tranAllList);

        }
    }

    // 点击自动匹配按钮：按比对结果回写电子回单与交易明细
    private void autoCheck(List<Object> elecAllList, List<Object> tranAllList) {
        // 电子回单和交易流水比对
        CompareApi compareApi = new CompareApiImpl();
        // CompareApi pairs receipt ids (source) with transaction ids (target) for these two entity
        // types. Each CompareResult exposes a source id set and a target id set, and only results
        // with both sets non-empty are applied below.
        List<CompareResult> list = compareApi.compare(elecAllList, tranAllList, "bei_elecreceipt",
                "bei_transdetail", "company");
        // These three collections grow together inside the loop. For every applied result they
        // hold one receipt, one transaction and one receipt id.
        Set<Long> removeElecIds = new HashSet<>();
        List<DynamicObject> successElec = new ArrayList<>();
        List<DynamicObject> successTran = new ArrayList<>();
        for (CompareResult compareResult : list) {
            Set<Object> elecIdSet = compareResult.getSrcIdSet();
            Set<Object> tranIdSet = compareResult.getTarIdSet();
            if (elecIdSet.size() > 0 && tranIdSet.size() > 0) {
                // Only the first id of each set is used. A result that groups several ids links
                // exactly one receipt to one transaction.
                Object elecId = elecIdSet.iterator().next();
                Object tranId = tranIdSet.iterator().next();
                // 修改电子回单和交易流水上的字段
                DynamicObject elecObj = BusinessDataServiceHelper.loadSingle(elecId, "bei_elecreceipt");
                DynamicObject tranObj = BusinessDataServiceHelper.loadSingle(tranId, "bei_transdetail");
                // After the match the receipt takes on the transaction's company, account,
                // currency, amounts and counterparty fields. The transaction side is the one kept
                // as given.
                elecObj.set("ismatch", true);
                elecObj.set("company", tranObj.getDynamicObject("company"));
                elecObj.set("accountbank", tranObj.getDynamicObject("accountbank"));
                elecObj.set("currency", tranObj.getDynamicObject("currency"));
                // A new match entry stores the transaction id and its bank check code on the
                // receipt. handCheck uses HandMatchServiceHelper for the same step instead.
                DynamicObjectCollection matchdetailentry = elecObj.getDynamicObjectCollection("matchdetailentry");
                DynamicObject entry = matchdetailentry.addNew();
                entry.set("e_transdetailid", tranObj.getLong("id"));
                entry.set("e_bankcheckflag", tranObj.getString("bankcheckflag"));
                BigDecimal debitamount = tranObj.getBigDecimal("debitamount");
                elecObj.set("debitamount", debitamount);
                BigDecimal creditamount = tranObj.getBigDecimal("creditamount");
                elecObj.set("creditamount", creditamount);
                // Debit wins when positive. For example, debit 100 and credit 0 give amount 100
                // with flag "1", while debit 0 and credit 50 give amount 50 with flag "2".
                if (debitamount.compareTo(BigDecimal.ZERO) > 0) {
                    elecObj.set("amount", debitamount);
                    elecObj.set("creditdebitflag", "1");
                }
                else {
                    elecObj.set("amount", creditamount);
                    elecObj.set("creditdebitflag", "2");
                }
                elecObj.set("oppunit", tranObj.getString("oppunit"));
                elecObj.set("oppbanknumber", tranObj.getString("oppbanknumber"));
                elecObj.set("oppbank", tranObj.getString("oppbank"));
                elecObj.set("description", tranObj.getString("description"));
                elecObj.set("matchtype", ReceiptMatchTypeEnum.PARSE.getValue()); //自动
                elecObj.set("matcher", RequestContext.get().getCurrUserId());
                elecObj.set("matchtime", new Date());
                tranObj.set("ismatchereceipt", "1");
                // The receipt number is written back so the transaction shows which receipt it was
                // matched to.
                tranObj.set("receiptno", elecObj.get("receiptno")); // 回写电子回单到交易明细
                successElec.add(elecObj);
                successTran.add(tranObj);
                removeElecIds.add((Long) elecId);
            }
        }

        if (successElec.size() > 0 && successTran.size() > 0) {
            // Receipts are saved first, then transactions, in two separate save calls.
            SaveServiceHelper.save(successElec.toArray(new DynamicObject[successElec.size()]));
            SaveServiceHelper.save(successTran.toArray(new DynamicObject[successTran.size()]));

            // 移除已匹配的电子回单，减少后面电子回单和交易流水比对的数据量
            elecAllList.removeAll(removeElecIds);
            // The remaining receipts' accounts decide the new transaction candidates. Receipts
            // without an account add nothing to the account set.
            DynamicObject[] objs = BusinessDataServiceHelper.load("bei_elecreceipt", "id,accountbank,ismatch", new QFilter[]{new QFilter("id", "in", elecAllList)});
            Set<Long> accountbanks = new HashSet<>();
            for (DynamicObject obj : objs) {
                DynamicObject accountbank = obj.getDynamicObject("accountbank");
                if(accountbank != null) {
                    accountbanks.add((Long) accountbank.getPkValue());
                }
            }

            // 更新交易明细列表界面
            QFilter detailFilter = new QFilter("accountbank", "in", accountbanks).and(new QFilter("ismatchereceipt", "=", "0"));
            DynamicObject[] detailObjs = BusinessDataServiceHelper.load("bei_transdetail", "id", new QFilter[]{detailFilter});
            setTranDetailFilter(detailObjs);

            // The cache must be written before refresh, because refresh rebuilds the receipt
            // filter from "ids".
            String elecIdsJson = JSON.toJSONString(elecAllList);
            this.getPageCache().put("ids", elecIdsJson);

            this.getView().showSuccessNotification(String.format(ResManager.loadKDString("\u5339\u914d\u5b8c\u6210\uff0c\u6210\u529f\u5339\u914d%s\u6761\u6570\u636e\u3002", "ReceiptMatchEdit_6", "tmc-bei-formplugin", new Object[0]), successElec.size()));
            // 界面刷新
            refresh();
        } else if(successElec.size() ==0) {
            // Reached when no comparison result had ids on both sides. Nothing is saved and the
            // cache is left as it was.
            this.getView().showTipNotification(ResManager.loadKDString("\u5339\u914d\u5b8c\u6210\uff0c\u6ca1\u6709\u7b26\u5408\u5339\u914d\u89c4\u5219\u7684\u6570\u636e\u3002", "ReceiptMatchEdit_5", "tmc-bei-formplugin", new Object[0]));
        }
    }

    // 生成交易明细
    private void gentrandetail() {
        BillList elecBillList = this.getControl("billlistap_elec");
        ListSelectedRowCollection elecSelect = elecBillList.getSelectedRows();
        // Stops here on an empty selection, so getSelectedIdList never reaches its own
        // empty-selection notification from this path.
        if(elecSelect.size() == 0){
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u56de\u5355\u6570\u636e\u3002", "ReceiptMatchEdit_3", "tmc-bei-formplugin", new Object[0]));
            return;
        }
        //获取电子回单表中选中数据
        List<Long> ids = getSelectedIdList(elecSelect);
        // The match entry fields are loaded so that existing entries can be counted and a new one
        // can be appended and saved with the receipt.
        DynamicObject[] objs = BusinessDataServiceHelper.load("bei_elecreceipt",
                "id,transdetailid,biztype,company,receiptno,billno,bizdate,currency,bank,description,bizrefno,debitamount,creditamount,oppunit,oppbanknumber,oppbank," +
                        "detailid,accountbank,ismatch,datasource,bankcheckflag,matchdetailentry,matchdetailentry.e_transdetailid,matchdetailentry.e_bankcheckflag",
                new QFilter[]{new QFilter("id", "in", ids)});

        // 收集异常信息
        Map<String, String> map = new HashMap<>(objs.length);
        List<DynamicObject> successReceipt = new ArrayList<DynamicObject>(objs.length);

        // 生成交易明细
        List<DynamicObject> tranList = new ArrayList<>();
        String downloadMessage = ResManager.loadKDString("\u6765\u6e90\u94f6\u4f01\u63a5\u53e3\u7684\u7535\u5b50\u56de\u5355\u4e0d\u652f\u6301\u624b\u5de5\u751f\u6210\u4ea4\u6613\u660e\u7ec6\uff0c\u8bf7\u8054\u673a\u4e0b\u8f7d\u3002", "ReceiptMatchEdit_2", "tmc-bei-formplugin", new Object[0]);
        String regenMessage = ResManager.loadKDString("\u56de\u5355\u6570\u636e\u4e2d\u5df2\u5b58\u5728\u6709\u5bf9\u5e94\u751f\u6210\u7684\u4ea4\u6613\u660e\u7ec6\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002", "ReceiptMatchEdit_4", "tmc-bei-formplugin", new Object[0]);
        String matchMessage = ResManager.loadKDString("\u5f53\u524d\u7535\u5b50\u56de\u5355\u7684\u7535\u5b50\u56de\u5355\u53f7\u4e3a\u7a7a\uff0c\u4e0d\u5141\u8bb8\u8fdb\u884c\u5339\u914d\u3002", "ReceiptMatchEdit_9", "tmc-bei-formplugin", new Object[0]);
        // transDetailIdList keeps every generated flow number in loop order, duplicates included.
        // countMap counts how often each one occurs.
        List<String> transDetailIdList = new ArrayList<>(16);
        Map<String, Integer> countMap = new HashMap<>(16);
        // 获取交易明细对应的表名
        String tableName = EntityMetadataCache.getDataEntityType("bei_transdetail").getAlias();
        // One primary key is reserved per loaded receipt and picked by loop index, so skipped
        // receipts leave their key unused. Reserving ids up front lets the receipt's match entry
        // point at the new transaction before it is saved.
        long[] idArr = DB.genLongIds(tableName, objs.length);
        for (int i = 0; i < objs.length; i++) {
            DynamicObject obj = objs[i];
            String receiptNo = obj.getString("receiptno");
            DynamicObjectCollection objEntry = obj.getDynamicObjectCollection("matchdetailentry");
            // 判断当前回单是否可以生成交易明细
            if ("frombank".equals(obj.getString("datasource"))) {
                map.put(obj.getString("billno"), downloadMessage);
                continue;
            }
            else if (objEntry.size() > 0) {
                map.put(obj.getString("billno"), regenMessage);
                continue;
            } else if(EmptyUtil.isEmpty(receiptNo)){
                map.put(obj.getString("billno"), matchMessage);
                continue;
            }

            // 反写信息取值
            DynamicObject company = obj.getDynamicObject("company");
            DynamicObject accountbank = obj.getDynamicObject("accountbank");
            Date date = obj.getDate("bizdate");
            DynamicObject currency = obj.getDynamicObject("currency");
            DynamicObject bank = obj.getDynamicObject("bank");
            Object description = obj.get("description");
            String bizrefno = obj.getString("bizrefno"); //业务参考号
            BigDecimal debitamount = obj.getBigDecimal("debitamount");
            BigDecimal creditamount = obj.getBigDecimal("creditamount");
            String oppunit = obj.getString("oppunit");
            String oppbanknumber = obj.getString("oppbanknumber");
            String oppbank = obj.getString("oppbank");
            String detailid = obj.getString("detailid");
            DynamicObject tran = BusinessDataServiceHelper.newDynamicObject("bei_transdetail");
            // 设置银行对账码
            String bankcheckflag = GenBankcheckCode.genCode();
            DynamicObjectCollection matchdetailentry = obj.getDynamicObjectCollection("matchdetailentry");
            DynamicObject entry = matchdetailentry.addNew();
            entry.set("e_transdetailid", idArr[i]);
            entry.set("e_bankcheckflag", bankcheckflag);
            tran.set("id", idArr[i]);
            // Reference fields are set by primary key. A missing company, account, currency or
            // bank leaves the field null.
            tran.set("company", company == null ? null : company.getPkValue());
            tran.set("accountbank", accountbank == null ? null : accountbank.getPkValue());
            tran.set("biztime", date);
            tran.set("bizdate", date);
            tran.set("currency", currency == null ? null : currency.getPkValue());
            tran.set("bank", bank == null ? null : bank.getPkValue());
            tran.set("bizrefno", bizrefno);
            tran.set("debitamount", debitamount);
            tran.set("creditamount", creditamount);
            tran.set("oppunit", oppunit);
            tran.set("oppbanknumber", oppbanknumber);
            tran.set("oppbank", oppbank);
            tran.set("detailid", detailid);

            // A blank flow number (null, empty or a single space) is replaced with the new id as
            // text. For example, id 123 gives detailid "123", so every generated row has a flow
            // number to check for duplicates.
            if (detailid == null || detailid.length() == 0 || " ".equals(detailid)) {
                tran.set("detailid", idArr[i]+"");
            }

            tran.set("uniqueseq", idArr[i]);
            tran.set("description", description);
            tran.set("ismatchereceipt", "1");
            // The receipt is flagged as matched only in memory. It is stored only if the receipt
            // survives the duplicate filtering below.
            obj.set("ismatch", "1");
            tran.set("bankcheckflag", bankcheckflag); // 银行对账码
            tran.set("datasource", DataSourceEnum.RECEIPTGEN.getValue()); // 数据来源
            // The bill number comes from the code rule of the transaction entity, using the
            // company id as text. With no company, null is passed.
            String tranbillno = CodeRuleHelper.generateNumber("bei_transdetail", tran, company == null ? null : company.getPkValue().toString(), null);
            tran.set("billno", tranbillno);
            tran.set("receiptno", receiptNo); // 回写电子回单到交易明细
            tran.set("modifytime", new Date());
            tran.set("createtime", new Date());
            tran.set("receredtype", ReceredtypeEnum.Pending.getValue());
            tran.set("modifier", RequestContext.get().getCurrUserId());
            tran.set("biztype", obj.get("biztype")); //业务类型

            successReceipt.add(obj);
            String newDetailId = tran.getString("detailid");
            transDetailIdList.add(newDetailId);
            // Counts the final flow number. For example, two receipts that both yield "A" leave A
            // counted 2, which puts "A" in repeatList and drops both generated rows.
            countMap.put(newDetailId, countMap.getOrDefault(newDetailId, 0) + 1);
            tranList.add(tran);
        }

        // 移除流水号相同的
        List<String> repeatList = new ArrayList<>();
        String existErr = "";
        Set<String> detailIdSet = new HashSet<>();
        int repeatCount = 0;
        if (tranList.size() > 0) {
            for(Map.Entry<String, Integer> entry : countMap.entrySet()){
                if (entry.getValue() > 1) {
                    repeatList.add(entry.getKey());
                }
            }

            // 排除已经在交易明细中存在的数据
            DynamicObject[] exist = BusinessDataServiceHelper.load("bei_transdetail_cas",
                    "detailid", new QFilter("detailid", "in", transDetailIdList).toArray());
            if (exist.length > 0) {
                detailIdSet = Arrays.stream(exist).map(e -> e.getString("detailid")).collect(Collectors.toSet());
                existErr = ResManager.loadKDString("\u5df2\u5b58\u5728\u76f8\u540c\u6d41\u6c34\u53f7\uff08%s\uff09\u6570\u636e\uff0c\u4e3a\u4fdd\u8bc1\u6570\u636e\u552f\u4e00\uff0c\u76f8\u540c\u6d41\u6c34\u53f7\u7684\u6570\u636e\u5f15\u5165\u5931\u8d25\u3002", "ReceiptMatchEdit_10", "tmc-bei-formplugin", String.join(",", detailIdSet));
            }
            // 除了在表单内重复外，在明细数据中也存在则也认为重复
            Set<String> finalDetailIdSet = detailIdSet;
            // Counts generated rows whose flow number already exists. If three rows were generated
            // and one number is found in storage, repeatCount is 1 and that number's rows are all
            // dropped.
            repeatCount = (int) transDetailIdList.stream().filter(finalDetailIdSet::contains).count();
            // Dropped transactions are never saved. Their receipts are removed from objList on the
            // next line for the same reason.
            tranList.removeIf(t -> repeatList.contains(t.getString("detailid")) || finalDetailIdSet.contains(t.getString("detailid")));
            // 这里排除不生成银行交易明细的电子回单
            List<DynamicObject> objList = Arrays.stream(objs).collect(Collectors.toList());
            // Receipts whose transaction was dropped are excluded from the save, so their newly
            // added match entry and matched flag are not stored for a transaction that does not
            // exist.
            objList.removeIf(obj -> repeatList.contains(obj.getString("detailid")) || finalDetailIdSet.contains(obj.getString("detailid")));

            if(!tranList.isEmpty()){
                // The entity type of the first row is used for the whole batch. The isEmpty check
                // makes that first element available.
                SaveServiceHelper.save(tranList.get(0).getDataEntityType(), tranList.toArray());

                // 自动生成余额调节
                Object[] collectIds = tranList.stream().map(s -> s.getLong("id")).toArray();
                DynamicObject[] tranDetails = BusinessDataServiceHelper.load(collectIds, EntityMetadataCache.getDataEntityType("bei_transdetail"));
                logger.info("\u7535\u5b50\u56de\u5355\u751f\u6210\u6d41\u6c34\uff1a\u81ea\u52a8\u751f\u6210\u4f59\u989d\u5f00\u59cb");
                SyncAutoBalanceHelper.checkAndAutoBalance(tranDetails);
                logger.info("\u7535\u5b50\u56de\u5355\u751f\u6210\u6d41\u6c34\uff1a\u81ea\u52a8\u751f\u6210\u4f59\u989d\u7ed3\u675f");
            }


            if(!objList.isEmpty()){
                // Saving the receipts persists the match entries and flags added in the loop. The
                // list is built from all loaded receipts minus the duplicates, so it also includes
                // receipts that were skipped earlier.
                SaveServiceHelper.save(objs[0].getDataEntityType(), objList.toArray(new DynamicObject[0]));
            }
        }

        // 移除重复
        Set<String> existDetailIds = detailIdSet;
        // The same duplicate rule is applied to the successful receipts. Only receipts whose
        // transaction was actually generated are removed from the cached receipt list, so they
        // leave the list on refresh.
        successReceipt.removeIf(sr -> repeatList.contains(sr.getString("detailid")) || existDetailIds.contains(sr.getString("detailid")));
        // 成功的数据从缓存中移除
        removeReceipt(successReceipt.stream().map(sr -> (Long) sr.getPkValue()).collect(Collectors.toList()));

        // 记录重复流水号的错误信息
        for(DynamicObject obj : objs){
            // Every receipt in a duplicate group gets the duplicate message, and is counted once
            // through the messages.
            if(countMap.containsKey(obj.getString("detailid")) && countMap.get(obj.getString("detailid")) > 1 ){
                map.put(obj.getString("billno"),
                        ResManager.loadKDString("\u6240\u9009\u7535\u5b50\u56de\u5355\u5305\u542b\u91cd\u590d\u7684\u660e\u7ec6\u6d41\u6c34\u53f7\u3002", "ReceiptMatchEdit_8", "tmc-bei-formplugin", new Object[0]));
            }
        }

        // 计算失败信息
        int loseGen = map.size() + repeatCount;
        // 单据标题
        StringBuilder title = new StringBuilder();
        // The title is filled with three numbers: loaded receipts, saved transactions and
        // failures.
        title.append(String.format(ResManager.loadKDString("\u5171%1$s\u5f20\u5355\u636e\uff0c\u751f\u6210\u4ea4\u6613\u660e\u7ec6\u6570\u636e\u6210\u529f%2$s\u6761\uff0c\u5931\u8d25%3$s\u6761\u3002",
                "ReceiptMatchEdit_7", "tmc-bei-formplugin", new Object[0]), objs.length, tranList.size(), loseGen));

        // 单据内容
        StringBuilder context = new StringBuilder();
        // Each reason becomes a line of the form "billno:reason". The existing-number message, if
        // any, follows after all of them.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            context.append(entry.getKey()).append(':').append(entry.getValue()).append("\n");
        }
        if(StringUtils.isNotEmpty(existErr)){
            context.append(existErr);
        }
        // 界面刷新
        refresh();

        // When no line was collected, a single space is passed as the content.
        this.getView().showMessage(title.toString(), context.length() > 0 ? context.toString() : " ", MessageTypes.Commit);
    }

    /**
     *
     * 获取选择的电子回单单据id
     * @param selectedRows
     * @return List<Long>
     */
    protected List<Long> getSelectedIdList(ListSelectedRowCollection selectedRows) {
        List<Long> idList = new ArrayList<>(selectedRows.size());
        if (selectedRows.size() <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u6267\u884c\u7684\u56de\u5355\u6570\u636e!", "ReceiptMatchEdit_16", "tmc-bei-formplugin", new Object[0]));
        } else {
            for (ListSelectedRow listSelectedRowValue : selectedRows) {
                idList.add((Long)listSelectedRowValue.getPrimaryKeyValue());
            }
        }
        return idList;
    }

    /**
     * 刷新界面
     */
    private void refresh(){
        BillList elecBillList = this.getControl("billlistap_elec");
        BillList tranBillList = this.getControl("billlistap_tran");
        Control transdetailtab = this.getControl("transdetailtab");
        boolean includematched = (boolean) transdetailtab.getModel().getDataEntity().get("includematched");
        // 清空已选中的数据
        elecBillList.clearSelection();
        tranBillList.clearSelection();
        elecBillList.setFilter(getElecFilter());
        tranBillList.setFilter(getTranDetailFilter(includematched));

        elecBillList.refresh();
        tranBillList.refresh();
    }

    /**
     * 手工匹配的按钮方法
     * @param elecIdList 电子回单的ID集合
     * @param tranIdList 银行交易明细的ID集合
     */
    private void handCheck(List<Long> elecIdList,List<Long> tranIdList){
        Object[] eleIds = elecIdList.toArray(new Object[0]);
        Object[] tranIds = tranIdList.toArray(new Object[0]);

        //加载电子回单
        DynamicObject[] elecObjs = BusinessDataServiceHelper.load(eleIds, MetadataServiceHelper.getDataEntityType("bei_elecreceipt"));
        //加载银行交易明细
        DynamicObject[] tranObjs = BusinessDataServiceHelper.load(tranIds, MetadataServiceHelper.getDataEntityType("bei_transdetail"));

        // 判断是否可以匹配
        String receiptNo = elecObjs[0].getString("receiptno");
        if (EmptyUtil.isEmpty(receiptNo)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u7535\u5b50\u56de\u5355\u7684\u7535\u5b50\u56de\u5355\u53f7\u4e3a\u7a7a\uff0c\u4e0d\u5141\u8bb8\u8fdb\u884c\u5339\u914d\u3002", "ReceiptMatchEdit_9", "tmc-bei-formplugin", new Object[0]));
            return;
        }

        //电子回单银行账户
        Long elecAccount = 0L;
        Long elecCurrency= 0L;
        if(elecObjs[0].getDynamicObject("accountbank") != null){
            elecAccount = (Long)elecObjs[0].getDynamicObject("accountbank").getPkValue();
        }
        //交易明细银行账户
        List<Long> tranAccountList = Arrays.stream(tranObjs).map(e -> (Long)e.getDynamicObject("accountbank").getPkValue()).collect(Collectors.toList());
        //电子回单币别
        if(elecObjs[0].getDynamicObject("currency") != null){
            elecCurrency = (Long)elecObjs[0].getDynamicObject("currency").getPkValue();
        }
        List<Long> tranCurrencyList = Arrays.stream(tranObjs).map(e -> (Long)e.getDynamicObject("currency").getPkValue()).collect(Collectors.toList());

        //电子回单收款金额
        BigDecimal elecDebit = elecObjs[0].getBigDecimal("debitamount");
        //交易明细收款金额
        List<BigDecimal> tranDebitList = Arrays.stream(tranObjs).map(e -> e.getBigDecimal("debitamount")).collect(Collectors.toList());
        //电子回单付款金额
        BigDecimal elecCredit = elecObjs[0].getBigDecimal("creditamount");
        //交易明细付款金额
        List<BigDecimal> tranCreditList =  Arrays.stream(tranObjs).map(e -> e.getBigDecimal("creditamount")).collect(Collectors.toList());

        // With no transactions selected, both comparisons are true because there is nothing to
        // check.
        boolean accountCompareResult = dataCompare(elecAccount, tranAccountList);
        boolean currencyCompareResult = dataCompare(elecCurrency, tranCurrencyList);

        // Totals fall back to zero on an empty selection. For example, transactions with debit 150
        // and 0 and credit 0 and 50 give totals 150 and 50.
        BigDecimal tranDebitTotal = tranDebitList.stream().reduce(BigDecimal::add).isPresent() ? tranDebitList.stream().reduce(BigDecimal::add).get() : BigDecimal.ZERO;
        BigDecimal tranCreditTotal = tranCreditList.stream().reduce(BigDecimal::add).isPresent() ? tranCreditList.stream().reduce(BigDecimal::add).get() : BigDecimal.ZERO;

        DynamicObject elecObj = elecObjs[0];

        //匹配规则：
        // （1）当银行账户、币别、汇总收款金额（多笔）、汇总付款金额（多笔）相同时，可以手工匹配，即电子回单与银行交易明细汇总一一匹配，按照交易类型（收款、付款）类型进行区分，不支持收款匹配付款；
        // （2）当银行账户、币别、（汇总收款金额（多笔）—汇总付款金额（多笔））=（汇总收款金额-汇总付款金额）即电子回单与交易流水收款与付款相减的结果相同时，可以匹配。
        if((accountCompareResult && currencyCompareResult && elecDebit.compareTo(tranDebitTotal) == 0 && elecCredit.compareTo(tranCreditTotal) == 0)
                 || (accountCompareResult && currencyCompareResult && elecDebit.subtract(elecCredit).compareTo(tranDebitTotal.subtract(tranCreditTotal)) ==0)) {
            // With one transaction, the receipt copies that transaction's fields the same way
            // autoCheck does, but with match type HANDLE.
            if (tranIdList.size() == 1) {
                // 一对一匹配
                DynamicObject tranObj = tranObjs[0];
                elecObj.set("ismatch", Boolean.TRUE);
                elecObj.set("company", tranObj.getDynamicObject("company"));
                elecObj.set("accountbank", tranObj.getDynamicObject("accountbank"));
                elecObj.set("currency", tranObj.getDynamicObject("currency"));
                // HandMatchServiceHelper adds the match entry holding the transaction id and its
                // bank check code.
                HandMatchServiceHelper.setMatchDetailEntry(elecObj, (Long)tranObj.getPkValue(), (String)tranObj.get("bankcheckflag"));
                BigDecimal debitamount = tranObj.getBigDecimal("debitamount");
                elecObj.set("debitamount", debitamount);
                BigDecimal creditamount = tranObj.getBigDecimal("creditamount");
                elecObj.set("creditamount", creditamount);
                if (debitamount.compareTo(BigDecimal.ZERO)>0) {
                    elecObj.set("amount", debitamount);
                    elecObj.set("creditdebitflag", "1");
                }
                else {
                    elecObj.set("amount", creditamount);
                    elecObj.set("creditdebitflag", "2");
                }
                elecObj.set("oppunit", tranObj.getString("oppunit"));
                elecObj.set("oppbanknumber", tranObj.getString("oppbanknumber"));
                elecObj.set("oppbank", tranObj.getString("oppbank"));
                elecObj.set("description", tranObj.getString("description"));
                tranObj.set("ismatchereceipt", Boolean.TRUE);
                elecObj.set("matchtype", ReceiptMatchTypeEnum.HANDLE.getValue()); //手工
                elecObj.set("matcher", RequestContext.get().getCurrUserId());
                elecObj.set("matchtime", new Date());
                tranObj.set("receiptno",receiptNo);
            }
            else if (tranIdList.size() > 1) {
                // 一对多匹配
                List<String> transBankFlagList = Arrays.stream(tranObjs).map(e -> e.getString("bankcheckflag")).collect(Collectors.toList());
                String bankCheckFlags = String.join(",", transBankFlagList);
                List<String> transIdList = Arrays.stream(tranObjs).map(e -> String.valueOf(e.getLong("id"))).collect(Collectors.toList());
                String transIds = String.join(",", transIdList);
                elecObj.set("ismatch", Boolean.TRUE);
                elecObj.set("matchtype", ReceiptMatchTypeEnum.HANDLE.getValue()); //手工
                elecObj.set("matcher", RequestContext.get().getCurrUserId());
                elecObj.set("matchtime", new Date());
                // One match entry is added per transaction, so the receipt lists every transaction
                // it was matched to.
                for (DynamicObject e : tranObjs) {
                    HandMatchServiceHelper.setMatchDetailEntry(elecObj, (Long)e.getPkValue(), (String)e.get("bankcheckflag"));
                }
                Arrays.stream(tranObjs).forEach(e -> {
                    e.set("ismatchereceipt", Boolean.TRUE); //多个交易明细标记已匹配
                    e.set("receiptno",receiptNo); //回写电子回单号
                });
                // 匹配完成后将收付金额带到电子回单中
                if (tranDebitTotal.compareTo(tranCreditTotal) > 0) {
                    elecObj.set("amount", tranDebitTotal.subtract(tranCreditTotal));
                    elecObj.set("creditdebitflag", "1");
                } else {
                    elecObj.set("amount", tranDebitTotal.subtract(tranCreditTotal).abs());
                    elecObj.set("creditdebitflag", "2");
                }
            }
            // With no transactions, a zero-net receipt can pass the rules above, but nothing has
            // been changed, so nothing is saved and no message is shown.
            if (tranIdList.size() > 0) {
                SaveServiceHelper.save(new DynamicObject[]{elecObj});
                SaveServiceHelper.save(tranObjs);
                // The matched receipt and transactions are dropped from the cached id lists so
                // that refresh hides them.
                removeReceiptAndTran((Long)elecObj.getPkValue(), tranIdList);

                // 匹配成功，刷新
                refresh();
                this.getView().showSuccessNotification(ResManager.loadKDString("\u5339\u914d\u6210\u529f", "ReceiptMatchEdit_13", "tmc-bei-formplugin", new Object[0]));
            }
        }else{
            // Shown when account, currency or amounts disagree under both rules. Nothing is saved
            // in that case.
            this.getView().showErrorNotification(ResManager.loadKDString("\u6240\u9009\u7535\u5b50\u56de\u5355\u4e0e\u94f6\u884c\u4ea4\u6613\u660e\u7ec6\u7684\u94f6\u884c\u8d26\u6237\u3001\u5e01\u522b\u3001\u6c47\u603b\u6536\u6b3e\u91d1\u989d\uff08\u591a\u7b14\uff09\u3001\u6c47\u603b\u4ed8\u6b3e\u91d1\u989d\uff08\u591a\u7b14\uff09" +
                    "\u6216\u8005\u6240\u9009\u7535\u5b50\u56de\u5355\u4e0e\u94f6\u884c\u4ea4\u6613\u660e\u7ec6\u7684\u94f6\u884c\u8d26\u6237\u3001\u5e01\u522b\u3001\uff08\u6c47\u603b\u4ed8\u6b3e\u91d1\u989d\uff08\u591a\u7b14\uff09\u2014\u6c47\u603b\u6536\u6b3e\u91d1\u989d\uff08\u591a\u7b14\uff09\uff09" +
                    "\u6709\u4e00\u4e2a\u6216\u591a\u4e2a\u5b57\u6bb5\u4e0d\u4e00\u81f4\uff0c\u4e0d\u80fd\u624b\u5de5\u5339\u914d\u3002", "ReceiptMatchEdit_1", "tmc-bei-formplugin", new Object[0]));
        }
    }

    /**
     * 电子回单或者对应的交易明细有匹配成功后，更新页面缓存数据
     * @param elecIdList
     */
    private void removeReceipt(List<Long> elecIdList) {
        if(elecIdList.size() > 0){
            String ids = this.getPageCache().get("ids");
            List elecIds = JSON.parseObject(ids, List.class);
            Set<Long> allElec = new HashSet<>(elecIds);
            Set<Long> removeList = new HashSet(elecIdList);
            allElec.removeAll(removeList);
            List<Long> resultList = new ArrayList<>(allElec.size());
            resultList.addAll(allElec);
            String elecIdsJson = JSON.toJSONString(resultList);
            this.getPageCache().put("ids", elecIdsJson);
        }
    }

    /**
     * 匹配校验中的俩个头之间比较
     * @param elecData 电子回单数据
     * @param tranDatas 银行交易明细数据
     * @return
     */
    private boolean dataCompare(Long elecData, List<Long> tranDatas) {
        for(Long tranData : tranDatas) {
            if(elecData.compareTo(tranData) != 0) {
                return false;
            }
        }
        return true;
    }

    // 手工匹配成功后，从页面缓存中移除已匹配的电子回单和交易明细
    private void removeReceiptAndTran(Long elecId, List<Long> tranIdList){
        if(elecId != null) {
            String ids = this.getPageCache().get("ids");
            List elecIds = JSON.parseObject(ids, List.class);
            // List.remove with an Object argument removes the first element equal to elecId. Other
            // ids keep their order here, unlike in removeReceipt.
            elecIds.remove(elecId);
            String elecIdsJson = JSON.toJSONString(elecIds);
            this.getPageCache().put("ids", elecIdsJson);
        }

        if(tranIdList != null) {
            String detailids = this.getPageCache().get("detailids");
            Set detailidSet = JSON.parseObject(detailids, Set.class);
            detailidSet.removeAll(tranIdList);
            String detailidJson = JSON.toJSONString(detailidSet);
            this.getPageCache().put("detailids", detailidJson);
        }
    }

    /**
     * 表单字段的属性值发生变化后，会触发此方法，包括：普通字段，基础资料，引用单据的重新选值/清空操作
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e)
    {
        super.propertyChanged(e);
        // 获取电子回单列表和交易明细列表
        BillList elecBillList = this.getControl("billlistap_elec");
        BillList tranBillList = this.getControl("billlistap_tran");
        // 获取交易信息框中的选项集合
        Control transdetailtab = this.getControl("transdetailtab");
        // These four checkbox values come from the "transdetailtab" control's data entity and are
        // cast to boolean.
        boolean moneyexactmatch = (boolean) transdetailtab.getModel().getDataEntity().get("moneyexactmatch");
        boolean bizdateexactmatch = (boolean) transdetailtab.getModel().getDataEntity().get("bizdateexactmatch");
        boolean includematched = (boolean) transdetailtab.getModel().getDataEntity().get("includematched");
        boolean includelessbizmoney = (boolean) transdetailtab.getModel().getDataEntity().get("includelessbizmoney");
        //从缓存中获取; before a receipt row is clicked there is nothing to filter by yet
        if (this.getPageCache().get("cacheBankId") == null) {
            return;
        }
        // The cached strings were written by listRowClick from the receipt's BigDecimal and Long
        // values, so they parse back to the same numbers.
        BigDecimal debitamount = new BigDecimal(this.getPageCache().get("cacheDebitamount"));
        BigDecimal creditamount = new BigDecimal(this.getPageCache().get("cacheCreditamount"));
        Long selectedAccountbank = Long.parseLong(this.getPageCache().get("cacheBankId"));
        // The date goes through the cache as "yyyy-MM-dd" text, so any time part is lost.
        // listRowClick, by contrast, filters with the Date it loaded.
        Date bizdate = DateUtils.stringToDate(this.getPageCache().get("cacheBizDate"), "yyyy-MM-dd");

        // Only transactions in the receipt's account with a non-null receipt number are
        // candidates.
        QFilter transDetailQfilter = new QFilter("accountbank", "in", selectedAccountbank);
        transDetailQfilter.and(new QFilter("receiptno", "is not null", null));
        if(bizdateexactmatch){
            transDetailQfilter.and(new QFilter("bizdate","=", bizdate));
        }
        if(moneyexactmatch || includelessbizmoney){
            QFilter moneyFilter = null;
            if(moneyexactmatch){
                BigDecimal bizmoney = BigDecimal.ZERO;
                // The side and amount come from the receipt's signs. Debit -30 looks for credit
                // 30, credit -20 looks for debit 20, debit 100 looks for debit 100, and otherwise
                // the credit amount is used.
                if(debitamount.signum() == -1){
                    bizmoney = debitamount.abs();
                    moneyFilter = new QFilter("creditamount","=", bizmoney);
                }else if(creditamount.signum() == -1){
                    bizmoney = creditamount.abs();
                    moneyFilter = new QFilter("debitamount","=", bizmoney);
                }else if(debitamount.signum() == 1){
                    bizmoney = debitamount;
                    moneyFilter = new QFilter("debitamount","=", bizmoney);
                }else {
                    bizmoney = creditamount;
                    moneyFilter = new QFilter("creditamount","=", bizmoney);
                }
            }
            QFilter lessFilter = null;
            if(includelessbizmoney){
                BigDecimal bizmoney = BigDecimal.ZERO;
                // The lower-amount option keeps amounts strictly between zero and the receipt
                // amount. For example, debit 100 keeps transactions with debit over 0 and under
                // 100.
                if(debitamount.signum() == -1){
                    bizmoney = debitamount.abs();
                    lessFilter = new QFilter("creditamount","<", bizmoney).and(new QFilter("creditamount",">", BigDecimal.ZERO));
                }else if(creditamount.signum() == -1){
                    bizmoney = creditamount.abs();
                    lessFilter = new QFilter("debitamount","<", bizmoney).and(new QFilter("debitamount",">", BigDecimal.ZERO));
                }else if(debitamount.signum() == 1){
                    bizmoney = debitamount;
                    lessFilter = new QFilter("debitamount","<", bizmoney).and(new QFilter("debitamount",">", BigDecimal.ZERO));
                }else {
                    bizmoney = creditamount;
                    lessFilter = new QFilter("creditamount","<", bizmoney).and(new QFilter("creditamount",">", BigDecimal.ZERO));
                }
            }
            // When both options are on, the exact filter is OR-ed into the range filter, so debit
            // 100 allows debit values from just above 0 up to and including 100.
            if(moneyFilter == null){
                if(lessFilter != null){
                    transDetailQfilter.and(lessFilter);
                }
            }else {
                if(lessFilter == null){
                    transDetailQfilter.and(moneyFilter);
                }else {
                    lessFilter.or(moneyFilter);
                    transDetailQfilter.and(lessFilter);
                }
            }
        }
        // Unless matched rows are included, only transactions with ismatchereceipt "0" are
        // candidates.
        if(!includematched){
            QFilter matchedFilter = new QFilter("ismatchereceipt", "=", "0");
            transDetailQfilter.and(matchedFilter);
        }
        // Only the ids are loaded. They replace "detailids", and the list filter is then built
        // from that set.
        DynamicObject[] detailObjs = BusinessDataServiceHelper.load("bei_transdetail", "id", new QFilter[]{transDetailQfilter});
        setTranDetailFilter(detailObjs);
        // 设置列表过滤条件
        if (this.getModel().getDataEntity() != null) {
            elecBillList.setFilter(getElecFilter());
            tranBillList.setFilter(getTranDetailFilter(includematched));
            // 清除已选数据、刷新交易明细列表
            tranBillList.clearSelection();
            tranBillList.refresh();
        }
    }

    /**
     * 列表界面的行点击事件，按选中的电子回单过滤交易明细列表
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        ListRowClickListener.super.listRowClick(evt);
        // 获取触发行点击事件所在的具体列表控件
        Control source = (Control) evt.getSource();
        // 获取电子回单列表和交易明细列表
        BillList elecBillList = this.getControl("billlistap_elec");
        BillList tranBillList = this.getControl("billlistap_tran");
        // This row is captured before any filter or refresh below, so the later check on
        // transaction list clicks sees the state at click time.
        ListSelectedRow transCurrentSelectInfo = tranBillList.getCurrentSelectedRowInfo();
        // 声明交易明细列表中需要用到的Filter
        QFilter transDetailQfilter = null;
        int rowIndex = 0;
        long pkValueBefore =0 ;
        DynamicObject[] detailObjs = null;
        Long primaryKeyValue = 0L;
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Long selectedAccountbank = 0L;
        Control transdetailtab = this.getControl("transdetailtab");
        boolean includelessbizmoney = false;
        boolean moneyexactmatch = false;
        boolean bizdateexactmatch = false;
        boolean includematched = false;

        String accountbanks = (String) fsp.getCustomParam("accountbanks");
        this.getPageCache().put("accountbanks", accountbanks);
        // 获取电子回单列表中当前选中的行信息
        ListSelectedRow currentSelectedRowInfo = elecBillList.getCurrentSelectedRowInfo();
        // The previous receipt row and primary key are read before the current selection
        // overwrites them, so they can be used to restore the selection when nothing is selected
        // now.
        if(this.getPageCache().get("selectedElecBeforeIndex") != null ){
            rowIndex  = Integer.parseInt(this.getPageCache().get("selectedElecBeforeIndex"));
            pkValueBefore  = Long.parseLong(this.getPageCache().get("selectedElecBeforePK"));
        }
        ListSelectedRowCollection selectedRows = elecBillList.getSelectedRows();
        if(selectedRows.size() != 0){
            // The row key is stored as the index that refresh in itemClick and the check below
            // pass to selectRows.
            this.getPageCache().put("selectedElecBeforeIndex",String.valueOf(selectedRows.get(0).getRowKey()));
            this.getPageCache().put("selectedElecBeforePK",String.valueOf(selectedRows.get(0).getPrimaryKeyValue()));
        }
        // 获取所选择的选项
        moneyexactmatch = (boolean) transdetailtab.getModel().getDataEntity().get("moneyexactmatch");
        bizdateexactmatch = (boolean) transdetailtab.getModel().getDataEntity().get("bizdateexactmatch");
        includematched = (boolean) transdetailtab.getModel().getDataEntity().get("includematched");
        includelessbizmoney = (boolean) transdetailtab.getModel().getDataEntity().get("includelessbizmoney");
        // With no current receipt row, typically after a click in the transaction list clears it,
        // the remembered receipt row is selected again.
        if(currentSelectedRowInfo == null || currentSelectedRowInfo.getPrimaryKeyValue() == null ){
            elecBillList.selectRows(rowIndex);
        }
        // With exactly one selected receipt, that receipt is used. Otherwise the remembered key is
        // used, which is 0 when none was stored, so no receipt loads and the error branch runs.
        if(selectedRows.size() == 1){
            primaryKeyValue = (Long) selectedRows.get(0).getPrimaryKeyValue();
        }else{
            primaryKeyValue = pkValueBefore;
        }
        // 获取选择的电子回单相关的信息
        QFilter qFilter = new QFilter("id", "in", primaryKeyValue);
        DynamicObject[] selectedElecReceipt = BusinessDataServiceHelper.load("bei_elecreceipt","id,debitamount,creditamount,bizdate,accountbank",
                new QFilter[]{qFilter});
        logger.info("\u624b\u5de5\u5339\u914d\u7684primaryKeyValue\u4e3a\uff1a{}\uff0cselectedElecReceipt\u7684\u5927\u5c0f\u4e3a\uff1a{}", primaryKeyValue,selectedElecReceipt.length);
        if (EmptyUtil.isNoEmpty(selectedElecReceipt)) {
            // 获取选中电子回单的金额、日期和银行账户
            BigDecimal debitamount = (BigDecimal) selectedElecReceipt[0].get("debitamount");
            BigDecimal creditamount = (BigDecimal) selectedElecReceipt[0].get("creditamount");
            DynamicObject accountbank = (DynamicObject) selectedElecReceipt[0].get("accountbank");
            selectedAccountbank = accountbank == null ? 0L : (Long) accountbank.getPkValue();
            Date bizdate = (Date) selectedElecReceipt[0].get("bizdate");
            String format = DateUtils.formatString(bizdate, "yyyy-MM-dd");

            //1.将电子回单相关的字段放入缓存
            this.getPageCache().put("cacheDebitamount", debitamount.toString());
            this.getPageCache().put("cacheCreditamount", creditamount.toString());
            this.getPageCache().put("cacheBizDate", format);
            this.getPageCache().put("cacheBankId", String.valueOf(selectedAccountbank));
            //2.判断选择的选项   根据选项和主表的数据构建filter
            transDetailQfilter = new QFilter("accountbank", "in", selectedAccountbank);

            transDetailQfilter.and(new QFilter("receiptno", "is not null", null));

            if(bizdateexactmatch){
                //日期精确匹配
                transDetailQfilter.and(new QFilter("bizdate","=", bizdate));
            }
            // With debit 100, credit 0 and both amount options on, transactions with debit above 0
            // and under 100, or exactly 100, are kept.
            if(moneyexactmatch || includelessbizmoney){
                QFilter moneyFilter = null;
                if(moneyexactmatch){
                    BigDecimal bizmoney = BigDecimal.ZERO;
                    if(debitamount.signum() == -1){
                        bizmoney = debitamount.abs();
                        moneyFilter = new QFilter("creditamount","=", bizmoney);
                    }else if(creditamount.signum() == -1){
                        bizmoney = creditamount.abs();
                        moneyFilter = new QFilter("debitamount","=", bizmoney);
                    }else if(debitamount.signum() == 1){
                        bizmoney = debitamount;
                        moneyFilter = new QFilter("debitamount","=", bizmoney);
                    }else {
                        bizmoney = creditamount;
                        moneyFilter = new QFilter("creditamount","=", bizmoney);
                    }
                }
                QFilter lessFilter = null;
                if(includelessbizmoney){
                    BigDecimal bizmoney = BigDecimal.ZERO;
                    if(debitamount.signum() == -1){
                        bizmoney = debitamount.abs();
                        lessFilter = new QFilter("creditamount","<", bizmoney).and(new QFilter("creditamount",">", BigDecimal.ZERO));
                    }else if(creditamount.signum() == -1){
                        bizmoney = creditamount.abs();
                        lessFilter = new QFilter("debitamount","<", bizmoney).and(new QFilter("debitamount",">", BigDecimal.ZERO));
                    }else if(debitamount.signum() == 1){
                        bizmoney = debitamount;
                        lessFilter = new QFilter("debitamount","<", bizmoney).and(new QFilter("debitamount",">", BigDecimal.ZERO));
                    }else {
                        bizmoney = creditamount;
                        lessFilter = new QFilter("creditamount","<", bizmoney).and(new QFilter("creditamount",">", BigDecimal.ZERO));
                    }
                }
                if(moneyFilter == null){
                    if(lessFilter != null){
                        transDetailQfilter.and(lessFilter);
                    }
                }else {
                    if(lessFilter == null){
                        transDetailQfilter.and(moneyFilter);
                    }else {
                        lessFilter.or(moneyFilter);
                        transDetailQfilter.and(lessFilter);
                    }
                }
            }
            if(!includematched){
                QFilter matchedFilter = new QFilter("ismatchereceipt", "=", "0");
                transDetailQfilter.and(matchedFilter);
            }

            //根据构建的QFilter加载数据
            detailObjs = BusinessDataServiceHelper.load("bei_transdetail", "id", new QFilter[]{transDetailQfilter});
            setTranDetailFilter(detailObjs);
            // 设置列表过滤条件
            if (this.getModel().getDataEntity() != null) {
                elecBillList.setFilter(getElecFilter());
                tranBillList.setFilter(getTranDetailFilter(includematched));
            }
            // A click in the receipt list clears and reloads the transaction list because its
            // candidates changed. A click in the transaction list reloads it only in the case
            // described below.
            if (StringUtils.equals("billlistap_elec", source.getKey())) {
                // 清除已选数据，刷新交易明细列表
                tranBillList.clearSelection();
                tranBillList.refresh();
            } else if (StringUtils.equals("billlistap_tran", source.getKey())) {
                if ((transCurrentSelectInfo == null || transCurrentSelectInfo.getPrimaryKeyValue() == null)
                        && evt.getListSelectedRowCollection().size() != tranBillList.getSelectedRows().size()
                        && (transCurrentSelectInfo != null || tranBillList.getSelectedRows().size() != 1)) {
                    // 本次行点击后列表中的行数据由点击前的多条变成一条的情况，行点击并不会改变先前已经勾选的行数据，所以需要刷新列表，不然已经选择的数据不变，导致后续处理应该处理的数据不应该被处理
                    tranBillList.refresh();
                }
            }
        }else{
            // Reached when the chosen key loads no receipt, including the default key 0. The
            // cached receipt values and "detailids" are then left as they were.
            this.getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u6761\u7535\u5b50\u56de\u5355\u3002", "ReceiptMatchEdit_12", "tmc-bei-formplugin", new Object[0]));
        }
    }


    /**
     * 表单插件注册相关方法
     */
    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");

        BillList elecBillList = this.getControl("billlistap_elec");
        BillList tranBillList = this.getControl("billlistap_tran");

        // 注册列表行点击事件
        elecBillList.addListRowClickListener(this);
        tranBillList.addListRowClickListener(this);
    }

    /**
     * 获取电子回单的Filter
     */
    private QFilter getElecFilter(){
        String ids = this.getPageCache().get("ids");
        List<Object> idsSet = JSON.parseObject(ids, List.class);
        return new QFilter("id", "in", idsSet);
    }

    /**
     * 获取银行交易明细的Filter
     */
    private QFilter getTranDetailFilter(boolean includematched){
        String detailids = this.getPageCache().get("detailids");
        Set detailidSet = JSON.parseObject(detailids,Set.class);
        return includematched ? new QFilter("id", "in", detailidSet) : new QFilter("id", "in", detailidSet).and(new QFilter("ismatchereceipt", "=", "0"));
    }

    /**
     * 将银行交易明细的id放入页面缓存
     */
    private void setTranDetailFilter(DynamicObject[] detailObjs){
        if(detailObjs.length == 0){
            this.getPageCache().put("detailids", null);
        }else {
            Set<Long> set = new HashSet<>(10);
            for(DynamicObject obj : detailObjs){
                set.add((Long) obj.getPkValue());
            }
            String detailsJson = JSON.toJSONString(set);
            this.getPageCache().put("detailids", detailsJson);
        }

    }

    /**
     * 从传入的Rows中获取Id
     * @param rows
     * @return
     */
    private List<Long> getBillIdFromRow(ListSelectedRowCollection rows){
        return rows.stream().map(e -> (Long) e.getPrimaryKeyValue()).collect(Collectors.toList());
    }


}
