// Stand-in for the host platform (kd.bos): listener of F7 lookups.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
