/*
 * Holds the code for a contract that is not yet in effect; getValue returns the stored letter.
 */
package kd.scmc.conm.enums;

/**
 * 生效状态（validstatus）
 */
public enum BizValidStatusEnum {
    UNVALID("A"); // 未生效

    private final String value;

    BizValidStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
