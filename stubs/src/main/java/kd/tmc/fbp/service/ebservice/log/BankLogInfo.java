// Replacement of the shared treasury library's gateway request log entry.
package kd.tmc.fbp.service.ebservice.log;

public class BankLogInfo {
    private String entityName;
    private Long orgid;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Long getOrgid() {
        return orgid;
    }

    public void setOrgid(Long orgid) {
        this.orgid = orgid;
    }
}
