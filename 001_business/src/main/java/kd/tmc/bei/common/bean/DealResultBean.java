/*
 * Mutable bean carried through the recognition of one file: request id, file name and URL, status,
 * accumulated failure reasons and a pre-validation value. Every field is a plain get/set pair,
 * with addFailureReason as the one extra method.
 */
package kd.tmc.bei.common.bean;

/**
 * Outcome of recognising one file: status "S" or "F", the failure reasons and the pre-check result.
 */
public class DealResultBean {
    private String requestId;
    private String fileName;
    private String fileURL;
    private String status;
    private String failureReason;
    private String preValidate;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileURL() {
        return fileURL;
    }

    public void setFileURL(String fileURL) {
        this.fileURL = fileURL;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    /** Appends a reason, one per line. */
    public void addFailureReason(String reason) {
        // A null or empty current value is replaced outright; otherwise the new reason follows a
        // newline, so adding "a" then "b" gives a and b on separate lines. setFailureReason
        // overwrites instead of appending.
        this.failureReason = failureReason == null || failureReason.isEmpty() ? reason : failureReason + "\n" + reason;
    }

    public String getPreValidate() {
        return preValidate;
    }

    public void setPreValidate(String preValidate) {
        this.preValidate = preValidate;
    }
}
