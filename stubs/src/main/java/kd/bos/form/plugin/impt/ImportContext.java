// Stand-in for the platform's batch import context: the app the import form was opened in.
package kd.bos.form.plugin.impt;

public class ImportContext {
    private final String appId;

    public ImportContext(String appId) {
        this.appId = appId;
    }

    public String getFormShowParameterAppId() {
        return appId;
    }
}
