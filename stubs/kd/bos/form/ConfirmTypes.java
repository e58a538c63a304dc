// Stand-in for the host platform (kd.bos): ConfirmTypes.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete
}
