/*
 * Holds the code for a bill that is being changed; getValue returns the letter stored in the
 * field.
 */
package kd.scmc.conm.enums;

/**
 * 变更状态（changestatus，"A" 为未变更）
 */
public enum BizChangeStatusEnum {
    CHANGING("B"); // 变更中

    private final String value;

    BizChangeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
