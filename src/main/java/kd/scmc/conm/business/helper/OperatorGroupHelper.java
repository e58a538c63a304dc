/*
 * Returns the ids of the enabled operator groups of one type that the given organization may use.
 * It combines the base-data sharing filter for that organization with a type filter and an enable
 * filter in a single query.
 */
package kd.scmc.conm.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.conm.enums.EnableStatusEnum;

/**
 * 业务组
 */
public class OperatorGroupHelper {

    /**
     * 组织可用的、指定类型（CGZ 采购组、XSZ 销售组）的可用业务组 id。
     */
    public static List<Long> getOperatorGroupByOrg(Long orgId, String groupType) {
        QFilter[] filters = {BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", orgId),
                new QFilter("operatorgrouptype", "=", groupType),
                new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue())};
        // An empty list, not null, comes back when no group matches.
        List<Long> ids = new ArrayList<>();
        for (DynamicObject group : QueryServiceHelper.query("bd_operatorgroup", "id", filters, null)) {
            ids.add(group.getLong("id"));
        }
        return ids;
    }
}
