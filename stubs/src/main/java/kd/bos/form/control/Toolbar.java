// Stand-in for the platform's toolbar: item click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.UploadListener;

public class Toolbar extends Control {
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        if (!itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    public void addUploadListener(UploadListener listener) {
        // The user's upload is fired by the host through the form plug-ins; nothing is kept here.
    }

    public List<ItemClickListener> getItemClickListeners() {
        return itemClickListeners;
    }
}
