/*
 * Decides row cancellation by looking up the entity's metadata. Both fields must exist; if only
 * one is found, the result is false.
 */
package kd.scmc.conm.business.helper;

import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 合同变更单
 */
public class XContractHelper {

    /**
     * 是否按行取消：变更单（有变更单号和行变更类型）的删除行改为取消行。
     */
    public static Boolean isRowCancel(String entityName) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityName);
        return type.findProperty("changebillno") != null && type.findProperty("billentrychangetype") != null;
    }
}
