/*
 * Holds the code for the unclosed state; getValue returns the letter matched against the header
 * and row close fields.
 */
package kd.scmc.conm.enums;

/**
 * 关闭状态（closestatus、rowclosestatus）
 */
public enum BizCloseStatusEnum {
    UNCLOSE("A"); // 未关闭

    private final String value;

    BizCloseStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
