// Stand-in for another app's helper (kd.mpscmm): filters by the operator groups (bd_operatorgroup) a user belongs to.
package kd.mpscmm.msbd.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public final class OperatorGroupFilterHelper {
    private OperatorGroupFilterHelper() {
    }

    /** Operators (bd_operator) of the enabled groups of the type, usable by the org, in which the user is a valid
     * operator. */
    public static QFilter getOperatorGroupByUserForAll(long userId, DynamicObject org, String grpType) {
        QFilter orgFilter = org == null ? null : BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", (Long) org.getPkValue());
        return new QFilter("operatorgrpid", "in", groupsOf(userId, grpType, orgFilter));
    }

    /** With the app parameter on (for one of the orgs): the records whose group is one of the user's groups or
     * whose operator is the user. Off: null (no restriction). */
    public static QFilter getQFilterForShare(String appId, String entityId, String appParamKey, String operGrpType,
            String viewType, Long userId, List<Long> orgIds, String groupField, String operatorField) {
        boolean isolate = false;
        for (Long orgId : orgIds == null ? java.util.Collections.<Long>singletonList(null) : orgIds) {
            isolate |= Boolean.TRUE.equals(SysParamHelper.getParam(appId, orgId, appParamKey));
        }
        if (!isolate) {
            return null;
        }
        QFilter orgFilter = orgIds == null ? null : new QFilter("createorg", "in", orgIds).or(QFilter.isNull("createorg"));
        return new QFilter(groupField, "in", groupsOf(userId, operGrpType, orgFilter))
                .or(new QFilter(operatorField + ".operatorid", "=", userId));
    }

    private static List<Long> groupsOf(long userId, String grpType, QFilter orgFilter) {
        List<Long> out = new ArrayList<>();
        QFilter[] filters = {new QFilter("operatorgrouptype", "=", grpType), new QFilter("enable", "=", "1"), orgFilter};
        for (DynamicObject group : Store.get().query("bd_operatorgroup", filters)) {
            for (DynamicObject row : group.getDynamicObjectCollection("entryentity")) {
                if (!row.getBoolean("invalid") && row.getDynamicObject("operator") != null
                        && Long.valueOf(userId).equals(row.getDynamicObject("operator").getPkValue())) {
                    out.add((Long) group.getPkValue());
                    break;
                }
            }
        }
        return out;
    }
}
