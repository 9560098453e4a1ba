/*
 * Tests the push from transaction detail to bank transfer bill. Two cas_paymentidentify records
 * exist, of types 2 and 1, and two details differ only in their opposite account number. Both
 * targets get the type 1 payment flag. A target's first entry gets a subacct only when the
 * opposite number matches a saved bank account number, here 6222001.
 */
package kd.tmc.bei.formplugin.transbill;

import static kd.tmc.bei.formplugin.Fixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

class TransDetail2BillConvertPluginTest {

    @BeforeEach
    void clear() {
        Store.clear();
    }

    @Test
    void targetGetsThePaymentFlagAndOurOppositeAccountAsSubAccount() {
        save("cas_paymentidentify", "type", "2");
        DynamicObject payFlag = save("cas_paymentidentify", "type", "1");
        DynamicObject ourAcct = save("bd_accountbanks", "bankaccountnumber", "6222001");
        DynamicObject fromOurs = save("bei_transdetail", "oppbanknumber", "6222001");
        DynamicObject fromOthers = save("bei_transdetail", "oppbanknumber", "9555000");

        // The asserts rely on the targets coming back in the order of the source ids.
        DynamicObject[] bills = ConvertServiceHelper.push("bei_transdetail", "bei_banktransupbill",
                new Object[]{fromOurs.getPkValue(), fromOthers.getPkValue()});

        assertEquals(payFlag.getPkValue(), bills[0].getDynamicObject("payflag").getPkValue());
        assertEquals(ourAcct.getPkValue(), bills[0].getDynamicObjectCollection("entrys").get(0).getDynamicObject("subacct").getPkValue());
        assertEquals(payFlag.getPkValue(), bills[1].getDynamicObject("payflag").getPkValue());
        assertNull(bills[1].getDynamicObjectCollection("entrys").get(0).getDynamicObject("subacct"));
    }
}
