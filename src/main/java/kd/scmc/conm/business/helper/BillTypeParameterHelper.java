/*
 * Loads the contract bill-type parameter record (bill type and category) for a bill type id
 * through the cache.
 */
package kd.scmc.conm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 单据类型参数（conm_billtypeparam：单据类型对应的合同种类等）
 */
public class BillTypeParameterHelper {

    /**
     * 单据的某单据类型的参数；没有时为 null。
     */
    public static DynamicObject getBillTypeParameter(MainEntityType entityType, Long billTypeId) {
        // A null entity type, or a null or zero bill type id, returns null without querying.
        if (entityType == null || billTypeId == null || billTypeId == 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache("conm_billtypeparam", "billtype,category",
                new QFilter[] {new QFilter("billtype", "=", billTypeId)});
    }
}
