/*
 * Maps the draft and audited bill statuses to the letters stored in billstatus.
 */
package kd.scmc.conm.enums;

/**
 * 单据状态（billstatus）
 */
public enum StatusEnum {
    SAVE("A"),   // 暂存
    AUDIT("C");  // 已审核

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
