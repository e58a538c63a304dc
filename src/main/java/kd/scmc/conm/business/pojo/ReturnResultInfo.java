/*
 * Collects the outcome of a batch operation: a success flag, the produced target bills, a short
 * message and a detailed message.
 */
package kd.scmc.conm.business.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * 下推等批量处理的结果：成功的目标单据（id）或失败原因
 */
public class ReturnResultInfo {
    /**
     * Stays false until setSuccess is called.
     */
    private boolean success;
    /**
     * The list is final and has no setter, so callers add entries through getSuccessList.
     */
    private final List<Object> successList = new ArrayList<>();
    private String message;
    private String detailMessage;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<Object> getSuccessList() {
        return successList;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDetailMessage() {
        return detailMessage;
    }

    public void setDetailMessage(String detailMessage) {
        this.detailMessage = detailMessage;
    }
}
