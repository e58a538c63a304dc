/*
 * Holds the code for the unfrozen state; getValue returns the letter stored in the freeze field.
 */
package kd.scmc.conm.enums;

/**
 * 冻结状态（freezestatus）
 */
public enum BizFreezeStatusEnum {
    UNFREEZE("A"); // 未冻结

    private final String value;

    BizFreezeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
