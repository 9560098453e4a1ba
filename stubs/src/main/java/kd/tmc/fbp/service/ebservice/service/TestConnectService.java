// Replacement of the shared treasury library's gateway connection test.
package kd.tmc.fbp.service.ebservice.service;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.host.BankGateway;

public class TestConnectService {

    public static Map<String, Object> testConnect() {
        return JSON.parseObject(JSON.parseObject(BankGateway.request("test_connect", "{}")).getString("body"));
    }
}
