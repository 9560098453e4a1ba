// Stand-in for the platform's progress bar: the host polls it and it fires onProgress to its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private int percent;
    private String text;

    public void addProgressListener(ProgresssListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** The client polls the bar whether started or not. */
    public void start() {
    }

    public void stop() {
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public void setPercent(int percent, String text) {
        this.percent = percent;
        this.text = text;
    }

    public String getText() {
        return text;
    }

    /** One poll of the client: fires onProgress and keeps the progress the listeners set. */
    public int poll() {
        ProgressEvent e = new ProgressEvent(this);
        e.setProgress(percent);
        for (ProgresssListener l : new ArrayList<>(listeners)) {
            l.onProgress(e);
        }
        percent = e.getProgress();
        return percent;
    }
}
