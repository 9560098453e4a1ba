/*
 * Bank-connection contract: two balance lookups for one account and currency, a connection test,
 * and a batch balance lookup for one date that returns amounts keyed by string.
 */
package kd.tmc.bei.business.service.factory;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 银企互联服务
 */
public interface IBankServiceFacade {

    BigDecimal getCurBalance(Long bankAcctId, Long currencyId);

    BigDecimal getValidBalance(Long bankAcctId, Long currencyId);

    Map<String, Object> testConnect();

    Map<String, BigDecimal> getBalanceBatch(List<Long> orgIdList, List<Long> bankAcctId, Date queryDate);
}
