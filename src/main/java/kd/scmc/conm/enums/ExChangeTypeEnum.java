package kd.scmc.conm.enums;

/**
 * 汇率换算方式（exchangetype）
 */
public enum ExChangeTypeEnum {
    DIRECTRATE("A"),   // 直接汇率：折本 = 原币 × 汇率
    INDIRECTRATE("B"); // 间接汇率：折本 = 原币 ÷ 汇率

    private final String value;

    ExChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
