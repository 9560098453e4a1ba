// Stand-in for the platform's TCC session: runs the services registered as service.<cloud>.<app>.<name> in one thread.
package kd.bos.kdtx.sdk.session.tcc;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.host.Metadata;
import kd.bos.kdtx.sdk.api.TCCAdapterService;

public class TCCSession {
    private final String sceneName;
    private final List<TCCAdapterService> tried = new ArrayList<>();
    private final List<Object> params = new ArrayList<>();

    public TCCSession(String sceneName) {
        this.sceneName = sceneName;
    }

    /** Runs the service's Try now; the service counts as tried even when Try throws. */
    public void Try(String cloudId, String appId, String serviceName, Object param, String branch) throws Exception {
        TCCAdapterService service = Metadata.createOne("service." + cloudId + "." + appId + "." + serviceName);
        tried.add(service);
        params.add(param);
        service.Try(param);
    }

    /** Confirms every tried service in Try order inside one transaction; commit listeners fire after it. */
    public void commit() throws Exception {
        TXHandle tx = TX.requiresNew();
        try {
            Object last = null;
            for (int i = 0; i < tried.size(); i++) {
                last = tried.get(i).confirm(params.get(i), last);
            }
        } catch (Exception e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.close();
        }
    }

    /** Cancels every tried service, the last tried first. */
    public void rollback() throws Exception {
        for (int i = tried.size() - 1; i >= 0; i--) {
            tried.get(i).cancel(params.get(i));
        }
    }
}
