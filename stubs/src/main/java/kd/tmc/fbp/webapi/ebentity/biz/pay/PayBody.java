// Replacement of the shared treasury library's gateway bean: the answer body of a pay or pay-status request.
package kd.tmc.fbp.webapi.ebentity.biz.pay;

import java.util.List;

public class PayBody {
    private List<PayDetail> details;

    public List<PayDetail> getDetails() {
        return details;
    }

    public void setDetails(List<PayDetail> details) {
        this.details = details;
    }
}
