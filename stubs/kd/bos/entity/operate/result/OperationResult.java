// Stand-in for the host platform (kd.bos): the result of an operation.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    /** The validation part of a result. */
    public static class ValidateResult {
        private final boolean success;

        ValidateResult(boolean success) {
            this.success = success;
        }

        public boolean isSuccess() {
            return success;
        }
    }

    private boolean success;
    private String message = "";
    private final List<Object> successPkIds = new ArrayList<>();

    public OperationResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public ValidateResult getValidateResult() {
        return new ValidateResult(success);
    }

    public Object[] getSuccessPkIds() {
        return successPkIds.toArray();
    }

    public List<Object> successPkIdList() {
        return successPkIds;
    }
}
