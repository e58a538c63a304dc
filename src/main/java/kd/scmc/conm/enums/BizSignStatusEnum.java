/*
 * Maps the unsigned, signed and disabled signing states to their stored letters, which getValue
 * returns.
 */
package kd.scmc.conm.enums;

/**
 * 签署状态（signstatus）
 */
public enum BizSignStatusEnum {
    UNSIGN("A"),   // 未签署
    SIGN("C"),     // 已签署
    INACTIVE("E"); // 不启用

    private final String value;

    BizSignStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
