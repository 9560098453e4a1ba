package kd.tmc.bei.common.bean;

/**
 * One recognised table cell: its text.
 */
public class TransDetailCellBean {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
