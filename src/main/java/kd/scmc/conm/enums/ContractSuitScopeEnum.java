/*
 * Maps the two suitability scopes, this organization only or all organizations, to the letters
 * stored in suitscope.
 */
package kd.scmc.conm.enums;

/**
 * 适用范围（suitscope）
 */
public enum ContractSuitScopeEnum {
    CURRENTORG("A"), // 本组织适用
    ALLORG("B");     // 所有组织适用

    private final String value;

    ContractSuitScopeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
