// Replacement of the shared treasury library's gateway result status.
package kd.tmc.fbp.service.ebservice.data;

public enum EBResultStatusCode {
    SUCCESS
}
