// Stand-in for the host platform (kd.bos): ShowType.
package kd.bos.form;

public enum ShowType {
    MainNewTabPage, Modal, NewWindow, Floating, InContainer
}
