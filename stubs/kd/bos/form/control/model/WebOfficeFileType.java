// Stand-in for the host platform (kd.bos): the kind of a new document in the document editor.
package kd.bos.form.control.model;

public enum WebOfficeFileType {
    word
}
