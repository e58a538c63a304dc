// Stand-in for the host platform (kd.bos): the edit control of a quantity field.
package kd.bos.form.field;

public class QtyEdit extends FieldEdit {
}
