/*
 * Holds the success flag of a cooperation sync as an immutable value set in the constructor.
 */
package kd.scmc.conm.business.service.cooperate.pojo;

/**
 * 协同同步的应答
 */
public class CooperateResponse {
    private final boolean success;

    public CooperateResponse(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
