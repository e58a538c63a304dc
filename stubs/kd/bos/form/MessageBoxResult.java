// Stand-in for the host platform (kd.bos): MessageBoxResult.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}
