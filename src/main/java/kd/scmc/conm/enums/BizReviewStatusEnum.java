/*
 * Maps the unreviewed, passed and disabled review states to their stored letters, which getValue
 * returns.
 */
package kd.scmc.conm.enums;

/**
 * 评审状态（reviewstatus）
 */
public enum BizReviewStatusEnum {
    UNREVIEW("A"), // 未评审
    PASS("C"),     // 评审通过
    INACTIVE("E"); // 不启用

    private final String value;

    BizReviewStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
