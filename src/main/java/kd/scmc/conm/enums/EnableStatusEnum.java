/*
 * Holds the enable code "1"; getValue returns it, and the enable filters in the helpers above use
 * that value.
 */
package kd.scmc.conm.enums;

/**
 * 使用状态（enable）
 */
public enum EnableStatusEnum {
    ENABLE("1"); // 可用

    private final String value;

    EnableStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
