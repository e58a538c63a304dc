/*
 * Holds the code for an entry row that has not been terminated; getValue returns the stored
 * letter.
 */
package kd.scmc.conm.enums;

/**
 * 行终止状态（rowterminatestatus）
 */
public enum BizRowTerminateStatusEnum {
    UNTERMINATE("A"); // 未终止

    private final String value;

    BizRowTerminateStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
