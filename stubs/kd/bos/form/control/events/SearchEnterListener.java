// Stand-in for the host platform (kd.bos): listener of a search box's Enter.
package kd.bos.form.control.events;

public interface SearchEnterListener {
    void search(SearchEnterEvent e);
}
