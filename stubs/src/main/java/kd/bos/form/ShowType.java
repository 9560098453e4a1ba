// Stand-in for the platform's form open styles.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, NonModal
}
