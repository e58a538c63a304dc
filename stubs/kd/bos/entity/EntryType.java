// Stand-in for the host platform (kd.bos): the type of an entry (a form's table of rows).
package kd.bos.entity;

public class EntryType extends EntityType {
}
