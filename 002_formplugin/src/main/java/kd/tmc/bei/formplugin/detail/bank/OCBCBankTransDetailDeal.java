/*
 * Turns OCR table output of a daily bank statement into one transaction-detail file record, with
 * one entry per statement line, then pre-validates and saves it. ToDeal walks data, pages, tables
 * and cell rows in order. Pages whose header holds the statement title supply the account number,
 * currency and the declared count and totals. Pages with neither header nor table ends supply line
 * cells by column position, while running debit and credit sums are kept. LeadInCheck reads the
 * failures already collected in the shared DealResultBean, compares sums and entry count with the
 * declared values and looks for existing matching details; the record is saved whether or not any
 * check failed.
 */
package kd.tmc.bei.formplugin.detail.bank;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.common.bean.DealResultBean;
import kd.tmc.bei.common.bean.OcrTransDetailBean;
import kd.tmc.bei.common.bean.TransDetailCellBean;
import kd.tmc.bei.common.bean.TransDetailDataBean;
import kd.tmc.bei.common.bean.TransDetailPageBean;
import kd.tmc.bei.common.bean.TransDetailTableBean;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Holds no instance state beyond the logger, so each ToDeal call builds and saves its own record.
 */
public class OCBCBankTransDetailDeal implements IBankTransDetailDeal {

    private final static Log logger = LogFactory.getLog(OCBCBankTransDetailDeal.class);

    /**
     * Lookup and date failures do not throw: they set status F on dealResult and append a reason,
     * and processing continues to the save.
     */
    @Override
    public void ToDeal(OcrTransDetailBean ocrReceiptBean, DealResultBean dealResult) {
        logger.info("匹配到华侨银行，开始解析-------------------");
        long startTime = System.nanoTime();
        // The record lives only in memory until the save at the end of ToDeal, which runs after
        // LeadInCheck.
        DynamicObject fileResult = BusinessDataServiceHelper.newDynamicObject("bei_transdetail_file_rec");
        fileResult.set("requestid", ocrReceiptBean.getRequestId());
        fileResult.set("billstatus", BillStatusEnum.SAVE.getValue());
        // Sums of every parsed debit and credit cell, compared in LeadInCheck with the totals read
        // from the header.
        BigDecimal debitAmountTotal = BigDecimal.ZERO;
        BigDecimal creditAmountTotal = BigDecimal.ZERO;
        // An entry is opened before any cell is read; each balance cell in column 5 fills the
        // current entry and opens the next, so the list normally ends with one empty entry that is
        // removed after the loop.
        DynamicObject transDetail = fileResult.getDynamicObjectCollection("entryentity").addNew();
        DynamicObject currency = null;
        // Set once the account header is parsed, so only its first occurrence sets account,
        // currency, count and totals.
        boolean isFoundAccount = false;
        for (Object data : ocrReceiptBean.getData()) {
            TransDetailDataBean transDetailBean = ((JSONObject) data).toJavaObject(TransDetailDataBean.class);
            List<Object> pageDatas = transDetailBean.getPageData();
            for (Object pageData : pageDatas) {
                TransDetailPageBean pageDataBean = ((JSONObject) pageData).toJavaObject(TransDetailPageBean.class);
                List<Object> tableDatas = pageDataBean.getTableData();
                for (Object tableObject : tableDatas) {
                    TransDetailTableBean tableData = ((JSONObject) tableObject).toJavaObject(TransDetailTableBean.class);
                    //声明二维数组
                    List<List<Object>> cells = tableData.getCell();
                    // Copies each row list into an array so every cell can be addressed by its
                    // column index j, which drives the column switch below.
                    JSONObject[][] cellRows = new JSONObject[cells.size()][];
                    for (int i = 0; i < cellRows.length; i++) {
                        cellRows[i] = cells.get(i).toArray(new JSONObject[cells.get(i).size()]);
                    }
                    for (JSONObject[] cellRow : cellRows) {
                        for (int j = 0; j < cellRow.length; j++) {
                            TransDetailCellBean cellBean = cellRow[j].toJavaObject(TransDetailCellBean.class);
                            // Header detection is per page: every table on a page whose header
                            // holds this title is read as the summary block, never as transaction
                            // lines.
                            if (pageDataBean.getTableHeader().contains("Daily Statement of Account")) {
                                // This break leaves only the current cell row; later rows still
                                // reach this check and are skipped row by row.
                                if (isFoundAccount) break;
                                List<String> split = Arrays.asList(cellBean.getText().split("\n"));
                                // Labels are matched as whole lines, including their surrounding
                                // spaces, and each value is read from the lines after its label.
                                int index = split.indexOf(" Account Number  ");
                                if (index != -1) {
                                    isFoundAccount = true;
                                    // The line after the label is split on " - ", so a line such
                                    // as 123456789 - USD gives account 123456789 at index 0 and
                                    // currency code USD at index 1.
                                    String[] accountNumber = split.get(index + 1).split(" - ");
                                    // 校验银行账号是否存在
                                    DynamicObject accountBank = TmcDataServiceHelper.loadSingleFromCache("bd_accountbanks",
                                            new QFilter[]{new QFilter("bankaccountnumber", "=", accountNumber[0])});
                                    if (EmptyUtil.isNoEmpty(accountBank)) {
                                        fileResult.set("accountbank", accountBank);
                                    } else {
                                        dealResult.setStatus("F");
                                        dealResult.addFailureReason(getNotFoundAccountMessage(accountNumber[0]));
                                    }
                                    currency = TmcDataServiceHelper.loadSingleFromCache("bd_currency", "id,number",
                                            new QFilter[]{new QFilter("number", "=", accountNumber[1])});
                                    if (EmptyUtil.isEmpty(currency)) {
                                        dealResult.setStatus("F");
                                        dealResult.addFailureReason(getNotFoundCurrencyMessage(accountNumber[1]));
                                    }
                                    // 总笔数
                                    fileResult.set("count", Long.parseLong(split.get(split.indexOf(" Debits") + 1))
                                            + Long.parseLong(split.get(split.indexOf(" Credits") + 1)));
                                    // Counts sit one line after the Debits and Credits labels and
                                    // amounts three lines after; counts 4 and 6 give a count of
                                    // 10, and an amount of 1,234.50 becomes 1234.50 once commas
                                    // are stripped.
                                    fileResult.set("debitamounttotal", new BigDecimal(split.get(split.indexOf(" Debits") + 3).replace(",", "")));
                                    fileResult.set("creditamounttotal", new BigDecimal(split.get(split.indexOf(" Credits") + 3).replace(",", "")));
                                }
                            } else {
                                // Lines are read only from pages with neither table ends nor
                                // header, so summary and footer tables add no entries.
                                if (EmptyUtil.isEmpty(pageDataBean.getTableEnds()) && EmptyUtil.isEmpty(pageDataBean.getTableHeader())) {
                                    switch (j) {
                                        case 0:
                                            // The date is taken only while the entry has none, so
                                            // a later date cell before the balance closes the
                                            // entry is ignored; the entry also takes the header
                                            // currency as known at that point.
                                            if (EmptyUtil.isNoEmpty(transDetail) && EmptyUtil.isEmpty(transDetail.getDate("bizdate"))
                                                    && EmptyUtil.isNoEmpty(cellBean.getText())) {
                                                transDetail.set("currency", currency);
                                                // Reads day, English month abbreviation and year, so
                                                // 05 Mar 2024 gives 5 March 2024.
                                                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
                                                Date transDate = null;
                                                try {
                                                    transDate = sdf.parse(cellBean.getText());
                                                } catch (ParseException e) {
                                                    dealResult.setStatus("F");
                                                    dealResult.addFailureReason(getBizDateParseMessage(cellBean.getText()));
                                                    logger.error("交易日期转换异常：" + e.getMessage());
                                                }
                                                // After a parse failure this stores null, and the
                                                // result is already marked failed.
                                                transDetail.set("bizdate", transDate);
                                            }
                                            break;
                                        case 3:
                                            if (EmptyUtil.isNoEmpty(transDetail) && EmptyUtil.isNoEmpty(cellBean.getText())) {
                                                // Commas are thousand separators, so 1,250.00
                                                // becomes 1250.00; the same value goes to the entry
                                                // and to the running debit sum.
                                                BigDecimal debitAmount = new BigDecimal(cellBean.getText().replace(",", ""));
                                                transDetail.set("debitamount", debitAmount);
                                                debitAmountTotal = debitAmountTotal.add(debitAmount);
                                            }
                                            break;
                                        case 4:
                                            if (EmptyUtil.isNoEmpty(transDetail) && EmptyUtil.isNoEmpty(cellBean.getText())) {
                                                // Handled like the debit column, feeding the running
                                                // credit sum.
                                                BigDecimal creditAmount = new BigDecimal(cellBean.getText().replace(",", ""));
                                                transDetail.set("creditamount", creditAmount);
                                                creditAmountTotal = creditAmountTotal.add(creditAmount);
                                            }
                                            break;
                                        case 5:
                                            if (EmptyUtil.isNoEmpty(transDetail) && EmptyUtil.isNoEmpty(cellBean.getText())) {
                                                transDetail.set("transbalance", new BigDecimal(cellBean.getText().replace(",", "")));
                                                // The balance closes the entry, so cells that follow
                                                // fill a freshly added one.
                                                transDetail = fileResult.getDynamicObjectCollection("entryentity").addNew();
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }
        // The header currency is stored at file level as well; it is null when no header was
        // parsed.
        fileResult.set("currencytotal", currency);
        // A statement without its account header has no account to check the lines against.
        if (!isFoundAccount) {
            dealResult.setStatus("F");
            dealResult.addFailureReason(getNotFoundAccountMessage(""));
        }
        // Drops the last entry when it has no balance: normally the empty one opened after the
        // final balance, or the initial one when no line was read.
        if (EmptyUtil.isEmpty(transDetail.getBigDecimal("transbalance"))) {
            fileResult.getDynamicObjectCollection("entryentity").remove(fileResult.getDynamicObjectCollection("entryentity").size() - 1);
        }
        // 银行流水明细导入前校验
        LeadInCheck(fileResult, dealResult, debitAmountTotal, creditAmountTotal);
        // 保存数据
        SaveServiceHelper.save(new DynamicObject[]{fileResult});
        // Nanoseconds divided by 1000 twice give whole milliseconds.
        long time = (System.nanoTime() - startTime) / 1000 / 1000;
        logger.info(">>>识别结果解析结束，耗时：" + time + "ms");
    }

    /**
     * Runs the pre-import checks after ToDeal has filled count, totals and entries; amounts are
     * compared with compareTo, which ignores scale, so a sum of 100.5 matches a declared 100.50.
     */
    private void LeadInCheck(DynamicObject fileResult, DealResultBean dealResult, BigDecimal debitAmountTotal, BigDecimal creditAmountTotal) {
        // With a failure already recorded, the checks are skipped and only the not-checked text is
        // set, leaving accountvalidate on the record unset; the duplicate query below needs the
        // account and currency objects.
        if ("F".equals(dealResult.getStatus())) {
            dealResult.setPreValidate(ResManager.loadKDString("未检验", "LeadInCheck_5", "tmc-bei-formplugin"));
            return;
        }
        StringBuilder prevalidate = new StringBuilder();
        // 1、与总行数校验
        int count = fileResult.getInt("count");
        DynamicObjectCollection transDetails = fileResult.getDynamicObjectCollection("entryentity");
        // A declared count of 0 disables this check; otherwise, for example, a declared 10 against
        // 9 entries fails it.
        if (!(count == 0 || count == transDetails.size())) {
            prevalidate.append(ResManager.loadKDString("校验不通过，识别总行数不一致",
                    "LeadInCheck_0", "tmc-bei-formplugin")).append("\n");
        }
        // 2、与借方汇总金额校验
        if (debitAmountTotal.compareTo(fileResult.getBigDecimal("debitamounttotal")) != 0) {
            prevalidate.append(ResManager.loadKDString("校验不通过，借方明细汇总金额与借方总金额不一致",
                    "LeadInCheck_1", "tmc-bei-formplugin")).append("\n");
        }
        // 3、与贷方汇总金额校验
        if (creditAmountTotal.compareTo(fileResult.getBigDecimal("creditamounttotal")) != 0) {
            prevalidate.append(ResManager.loadKDString("校验不通过，贷方明细汇总金额与贷方总金额不一致",
                    "LeadInCheck_2", "tmc-bei-formplugin")).append("\n");
        }
        // 4、校验是否包含重复数据
        for (DynamicObject transDetail : transDetails) {
            // A line counts as duplicate when a saved detail for the same account has equal date,
            // currency, balance, debit, credit and description.
            QFilter qFilter = new QFilter("accountbank", "=", fileResult.getDynamicObject("accountbank").getPkValue());
            qFilter.and("bizdate", "=", transDetail.getDate("bizdate"));
            qFilter.and("currency", "=", transDetail.getDynamicObject("currency").getPkValue());
            qFilter.and("transbalance", "=", transDetail.getBigDecimal("transbalance"));
            qFilter.and("debitamount", "=", transDetail.getBigDecimal("debitamount"));
            qFilter.and("creditamount", "=", transDetail.getBigDecimal("creditamount"));
            qFilter.and("description", "=", transDetail.getString("description"));
            // Stops at the first duplicate found, so this message is added at most once and,
            // unlike the others, without a trailing newline.
            if (QueryServiceHelper.exists("bei_transdetail", qFilter.toArray())) {
                prevalidate.append(ResManager.loadKDString("校验不通过，存在重复数据",
                        "LeadInCheck_3", "tmc-bei-formplugin"));
                break;
            }
        }
        // An empty builder means each check passed.
        if (EmptyUtil.isNoEmpty(prevalidate.toString())) {
            dealResult.setPreValidate(prevalidate.toString());
        } else {
            dealResult.setPreValidate(ResManager.loadKDString("校验通过",
                    "LeadInCheck_4", "tmc-bei-formplugin"));
        }
        // Copies the outcome onto the record so it is saved with it.
        fileResult.set("accountvalidate", dealResult.getPreValidate());
    }

    /**
     * %s receives the account number; ToDeal passes an empty string when no account header was
     * found.
     */
    private String getNotFoundAccountMessage(String accountNumber) {
        return ResManager.loadKDString("华侨银行账号：%s在系统中未找到", "OCBCBankTransDetailDeal_0", "tmc-bei-formplugin", accountNumber);
    }

    /**
     * %s receives the currency code read from the account line.
     */
    private String getNotFoundCurrencyMessage(String currency) {
        return ResManager.loadKDString("系统中不存在货币代码为:%s的币别", "OCBCBankTransDetailDeal_1", "tmc-bei-formplugin", currency);
    }

    /**
     * %s receives the raw date cell text that failed to parse.
     */
    private String getBizDateParseMessage(String bizdate) {
        return ResManager.loadKDString("交易日期%s转换异常", "OCBCBankTransDetailDeal_2", "tmc-bei-formplugin", bizdate);
    }

}
