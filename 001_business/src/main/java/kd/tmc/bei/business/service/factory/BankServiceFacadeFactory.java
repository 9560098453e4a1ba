/*
 * Returns a new BankServiceFacadeImpl on each call, typed as IBankServiceFacade so callers do not
 * depend on the implementation.
 */
package kd.tmc.bei.business.service.factory;

import kd.tmc.bei.business.service.factory.impl.BankServiceFacadeImpl;

/**
 * 银企互联服务工厂
 */
public class BankServiceFacadeFactory {

    public static IBankServiceFacade getBankService() {
        return new BankServiceFacadeImpl();
    }
}
