/*
 * Hands out a new facade on every call.
 */
package kd.tmc.bei.business.ebservice.api;

/**
 * 银企服务工厂
 */
public class EBServiceFacadeFactory {

    public static EBServiceFacade getBankService() {
        return new EBServiceFacade();
    }
}
