// Stand-in for the host platform (kd.bos): which base data an org may use, and a material's units.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class BaseDataServiceHelper {
    private BaseDataServiceHelper() {
    }

    /** The records the org may use: those whose createorg/useorg is the org or is empty; all records when the
     * entity has neither field. */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        EntityType type = Meta.get(entityName);
        QFilter filter = null;
        for (String field : new String[] {"createorg", "useorg"}) {
            if (type.getFields().containsKey(field)) {
                QFilter f = new QFilter(field, "=", orgId).or(QFilter.isNull(field));
                filter = filter == null ? f : filter.or(f);
            }
        }
        return filter == null ? QFilter.isNotNull("id") : filter;
    }

    /** The units of a material (by its master id): the source unit, its base and auxiliary units and the units of
     * its bd_multimeasureunit conversions. */
    public static List<Long> getAssistMUListResult(Long materialId, Long srcMuId, String type) {
        List<Long> out = new ArrayList<>();
        if (srcMuId != null && srcMuId != 0L) {
            out.add(srcMuId);
        }
        DynamicObject material = Store.get().loadRef("bd_material", materialId);
        if (material != null) {
            add(out, material.getDynamicObject("baseunit"));
            add(out, material.getDynamicObject("auxptyunit"));
        }
        for (DynamicObject conv : Store.get().query("bd_multimeasureunit", new QFilter("materialid", "=", materialId).toArray())) {
            add(out, conv.getDynamicObject("measureunitid"));
        }
        return out;
    }

    private static void add(List<Long> out, DynamicObject unit) {
        if (unit != null && !out.contains(unit.getPkValue())) {
            out.add((Long) unit.getPkValue());
        }
    }
}
