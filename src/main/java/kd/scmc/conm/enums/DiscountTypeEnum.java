/*
 * Maps entry discount methods to stored codes. The no-discount code is the literal text "NULL",
 * not a Java null.
 */
package kd.scmc.conm.enums;

/**
 * 折扣方式（billentry.discounttype）
 */
public enum DiscountTypeEnum {
    NULL("NULL"),  // 无折扣
    DISRATE("A"),  // 折扣率(%)
    UNITDIS("B"),  // 单位折扣额
    FIXEDDIS("C"); // 折扣额

    private final String value;

    DiscountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
