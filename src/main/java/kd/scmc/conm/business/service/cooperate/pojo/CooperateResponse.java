package kd.scmc.conm.business.service.cooperate.pojo;

/**
 * 协同同步的应答
 */
public class CooperateResponse {
    private final boolean success;
    private final String message;

    public CooperateResponse(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
