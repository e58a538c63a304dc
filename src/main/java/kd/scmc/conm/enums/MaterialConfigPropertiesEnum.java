/*
 * Holds the configuration-property code that marks a material as a configured part; getValue
 * returns the stored letter.
 */
package kd.scmc.conm.enums;

/**
 * 物料配置属性（bd_material.configproperties）
 */
public enum MaterialConfigPropertiesEnum {
    CONFIG("B"); // 配置件

    private final String value;

    MaterialConfigPropertiesEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
