/*
 * Maps the three contract business modes, which combine unified or separate negotiation with
 * unified or separate signing, to their stored letters.
 */
package kd.scmc.conm.enums;

/**
 * 业务模式（bizmode）
 */
public enum ContractBizModeEnum {
    UNIFIEDNEGOANDSIGN("A"),   // 统谈统签
    SEPARATENEGO_SUBSIGN("B"), // 分谈分签
    UNIFIEDNEGO_SUBSIGN("C");  // 统谈分签

    private final String value;

    ContractBizModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
