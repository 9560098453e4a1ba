// Stand-in for the platform's transactions over the in-memory store: a per-thread stack of handles.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

public class TX {
    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    /** A new transaction of its own; close commits it unless markRollback was called. */
    public static TXHandle requiresNew() {
        TXHandle handle = new TXHandle();
        OPEN.get().push(handle);
        return handle;
    }

    /** Fires when the innermost open transaction commits; with none open, at once. */
    public static void addCommitListener(CommitListener listener) {
        TXHandle current = OPEN.get().peek();
        if (current == null) {
            listener.onCommitted();
        } else {
            current.addCommitListener(listener);
        }
    }

    static void pop(TXHandle handle) {
        OPEN.get().remove(handle);
    }
}
