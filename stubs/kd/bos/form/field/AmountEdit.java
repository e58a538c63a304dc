// Stand-in for the host platform (kd.bos): the edit control of an amount field.
package kd.bos.form.field;

public class AmountEdit extends FieldEdit {
}
