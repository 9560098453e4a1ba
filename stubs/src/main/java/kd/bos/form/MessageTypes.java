// Stand-in for the platform's message kinds.
package kd.bos.form;

public enum MessageTypes {
    Default, Commit
}
