// Stand-in for the platform's filter search listener.
package kd.bos.form.control.events;

public interface SearchClickListener {
    void search(SearchClickEvent event);
}
