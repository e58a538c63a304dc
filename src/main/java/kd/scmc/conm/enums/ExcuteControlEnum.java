/*
 * Maps the execution control settings of a contract type to stored letters. Each setting controls
 * amount, quantity, unit price, a combination of these, or nothing at all.
 */
package kd.scmc.conm.enums;

/**
 * 合同类型执行管控（conm_type.excutecontrol）
 */
public enum ExcuteControlEnum {
    AMOUNT("A"),           // 按金额
    QTY("B"),              // 按数量
    PRICE("C"),            // 按单价
    AMOUNT_QTY("D"),       // 按金额和数量
    AMOUNT_PRICE("E"),     // 按金额和单价
    AMOUNT_QTY_PRICE("F"), // 按金额、数量和单价
    NOCONTROL("G");        // 不控制

    private final String value;

    ExcuteControlEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
