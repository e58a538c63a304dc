/*
 * Maps the terminated and not-terminated states to stored letters; the same codes serve both the
 * termination and the cancellation field.
 */
package kd.scmc.conm.enums;

/**
 * 终止/作废状态（terminatestatus、cancelstatus）
 */
public enum BizTerminateStatusEnum {
    UNTERMINATE("A"), // 未终止
    TERMINATE("B");   // 已终止

    private final String value;

    BizTerminateStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
