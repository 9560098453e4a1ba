/*
 * Gives the transaction detail list's common filters default values taken from the custom
 * parameters of the list's show parameter: company id, bank account id and business date. Each
 * parameter that is absent leaves its filter untouched.
 */
package kd.tmc.bei.formplugin.detail;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

/**
 * 交易明细列表：由余额核对联查打开时，以传来的公司、银行账户和日期作为过滤条件的默认值
 */
public class TransDetailList extends AbstractTmcBillBaseList {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String companyId = showParameter.getCustomParam("company.id");
        String accountBankId = showParameter.getCustomParam("accountbank.id");
        String bizDate = showParameter.getCustomParam("bizdate");
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            // The cast expects every common filter column to be a CommonFilterColumn; any other
            // kind would throw a ClassCastException here.
            CommonFilterColumn commonFilter = (CommonFilterColumn) filterColumn;
            switch (commonFilter.getFieldName()) {
                case "company.name":
                    if (companyId != null) {
                        // The filter on the company name field gets the passed company id as its
                        // default, not a name.
                        commonFilter.setDefaultValue(companyId);
                    }
                    break;
                case "accountbank.bankaccountnumber":
                    if (accountBankId != null) {
                        commonFilter.setDefaultValue(accountBankId);
                    }
                    break;
                case "bizdate":
                    if (bizDate != null) {
                        // Both ends of the date range get the same value, so the filter covers
                        // that single business date.
                        commonFilter.setDefaultValues(new Object[]{bizDate, bizDate});
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
