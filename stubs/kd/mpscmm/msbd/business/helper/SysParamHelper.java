// Stand-in for another app's helper (kd.mpscmm): app parameters, from the bos_sysparam records of the store
// (one per app and org; a record without org serves every org; no record: the parameter's default). An app is
// named by its id or its number (bos_devportal_bizapp), and a record under either name serves it.
package kd.mpscmm.msbd.business.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class SysParamHelper {
    private SysParamHelper() {
    }

    public static Object getSysParam4conm(long orgId, String paramKey) {
        return getParam("conm", orgId, paramKey);
    }

    static Object getParam(String appId, Long orgId, String paramKey) {
        QFilter org = QFilter.isNull("org");
        if (orgId != null) {
            org = org.or(new QFilter("org", "=", orgId));
        }
        List<Object> names = new ArrayList<>(Collections.singletonList(appId));
        for (DynamicObject app : Store.get().query("bos_devportal_bizapp", new QFilter("id", "=", appId).or("number", "=", appId).toArray())) {
            names.add(app.getPkValue());
            names.add(app.getString("number"));
        }
        List<DynamicObject> found = Store.get().query("bos_sysparam", new QFilter[] {new QFilter("app", "in", names), org});
        found.sort((a, b) -> a.getDynamicObject("org") == null ? 1 : b.getDynamicObject("org") == null ? -1 : 0);
        return (found.isEmpty() ? new DynamicObject(Meta.get("bos_sysparam")) : found.get(0)).get(paramKey);
    }
}
