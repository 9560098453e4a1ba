// Stand-in for the platform's transaction commit listener.
package kd.bos.db.tx;

public interface CommitListener {
    void onCommitted();
}
