/*
 * Maps three cooperation confirmation states to the letters stored on the bill; getValue returns
 * the letter, not the constant name.
 */
package kd.scmc.conm.enums;

/**
 * 协同确认状态（confirmstatus）
 */
public enum BizConfirmStatusEnum {
    CONSULT("B"),  // 磋商中
    CONFIRM("C"),  // 已确认
    INACTIVE("E"); // 未启用

    private final String value;

    BizConfirmStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
