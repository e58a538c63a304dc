// Stand-in for the host platform (kd.bos): an event object of the form.
package kd.bos.form.events;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.AbstractOperate;

/**
 * Carries an operation's result; the operate key is read from the source operation.
 */
public class AfterDoOperationEventArgs extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final OperationResult operationResult;

    public AfterDoOperationEventArgs(AbstractOperate source, OperationResult operationResult) {
        super(source);
        this.operationResult = operationResult;
    }

    public String getOperateKey() {
        return ((AbstractOperate) getSource()).getOperateKey();
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
