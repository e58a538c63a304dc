// Stand-in for the host platform (kd.bos): listener of control clicks (buttons, clickable fields).
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    void click(EventObject evt);

    default void beforeClick(BeforeClickEvent evt) {
    }
}
