// Stand-in for the host platform (kd.bos): MessageBoxOptions.
package kd.bos.form;

public enum MessageBoxOptions {
    YesNo, OK, OKCancel
}
