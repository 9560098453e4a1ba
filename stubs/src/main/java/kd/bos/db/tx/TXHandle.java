// Stand-in for the platform's transaction handle: rolls the in-memory store back or fires commit listeners on close.
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;

import kd.bos.host.Store;

public class TXHandle implements AutoCloseable {
    private final Object snapshot = Store.snapshot();
    private final List<CommitListener> listeners = new ArrayList<>();
    private boolean rollback;
    private boolean closed;

    void addCommitListener(CommitListener listener) {
        listeners.add(listener);
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.pop(this);
        if (rollback) {
            Store.restore(snapshot);
        } else {
            for (CommitListener l : listeners) {
                l.onCommitted();
            }
        }
    }
}
