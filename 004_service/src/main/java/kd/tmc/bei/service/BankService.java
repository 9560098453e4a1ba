/*
 * A thin delegate over the bank service facade. Each method gets the facade from
 * BankServiceFacadeFactory at call time and returns whatever the facade's method of the same name
 * returns, without changing it.
 */
package kd.tmc.bei.service;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.tmc.bei.business.service.factory.BankServiceFacadeFactory;

public class BankService {
    public BigDecimal getCurBalance(Long bankAcctId, Long currencyId) {
        // The facade is fetched again on every call instead of being kept in a field, so this
        // class holds no state.
        return BankServiceFacadeFactory.getBankService().getCurBalance(bankAcctId, currencyId);
    }

   public  Map<String, BigDecimal> getBalanceBatch(List<Long> orgIdList, List<Long> bankAcctId, List<Long> currencyId, Date queryDate) {
       return BankServiceFacadeFactory.getBankService().getBalanceBatch(orgIdList, bankAcctId, queryDate);
   }

    public BigDecimal getValidBalance(Long bankAcctId, Long currencyId){
        return BankServiceFacadeFactory.getBankService().getValidBalance(bankAcctId,currencyId);
    }

    /**
     * This passes no arguments and returns the facade's result map as is.
     */
    public Map<String,Object> testConnect(){
        return BankServiceFacadeFactory.getBankService().testConnect();
    }

}
