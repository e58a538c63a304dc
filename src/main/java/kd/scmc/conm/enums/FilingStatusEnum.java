/*
 * Maps the unfiled and disabled filing states to their stored letters, which getValue returns.
 */
package kd.scmc.conm.enums;

/**
 * 归档状态（filingstatus）
 */
public enum FilingStatusEnum {
    UNFILED("A"),  // 未归档
    INACTIVE("E"); // 不启用

    private final String value;

    FilingStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
