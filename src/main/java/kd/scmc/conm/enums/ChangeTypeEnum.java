/*
 * Maps the row change types of a change bill, modify and cancel, to the letters stored in its
 * entry change-type fields.
 */
package kd.scmc.conm.enums;

/**
 * 变更单行变更类型（billentrychangetype、suitentrychangetype）
 */
public enum ChangeTypeEnum {
    UPDATE("B"), // 修改
    CANCEL("C"); // 取消

    private final String value;

    ChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
