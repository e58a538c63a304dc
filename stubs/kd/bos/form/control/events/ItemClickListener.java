// Stand-in for the host platform (kd.bos): listener of toolbar item clicks.
package kd.bos.form.control.events;

public interface ItemClickListener {
    void itemClick(ItemClickEvent evt);

    default void beforeItemClick(BeforeItemClickEvent evt) {
    }
}
