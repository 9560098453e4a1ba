// Replacement of the shared treasury library's gateway request builder contract.
package kd.tmc.fbp.service.ebservice.request;

public interface IEBRequestBuilder {
    /** The gateway function the request calls. */
    String getBizType();

    /** The request body; the runner sends it as JSON. */
    Object getRequestBody();
}
