// Stand-in for the host platform (kd.bos): an event object of the form.
package kd.bos.form.events;


public class ClosedCallBackEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final String actionId;
    private final transient Object returnData;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }
}
