// Stand-in for another app's service (kd.fi, receivables): generates invoice applications (sim_original_bill)
// from source bills in the store, one per bill, and answers {success, originalIds, errMsg}.
package kd.fi.ar;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Meta;
import kd.bos.host.Store;

public class AutoGenerateOriginalService {
    private static final String[] COPIED = {"org", "customer", "settlecustomer", "settlecurrency", "totalamount",
        "totaltaxamount", "totalallamount"};

    public Map<String, Object> getOriginalIds(List<Long> srcBillIds, String srcEntity) {
        Map<String, Object> result = new HashMap<>();
        Set<Long> ids = new LinkedHashSet<>();
        for (Long srcId : srcBillIds) {
            DynamicObject src = Store.get().loadRef(srcEntity, srcId);
            if (src == null) {
                result.put("success", Boolean.FALSE);
                result.put("errMsg", "source bill " + srcEntity + " " + srcId + " not found");
                return result;
            }
            DynamicObject bill = new DynamicObject(Meta.get("sim_original_bill"));
            bill.set("billno", "ORI-" + src.getString("billno"));
            bill.set("srcbilltype", srcEntity);
            bill.set("srcbillid", srcId);
            bill.set("srcbillno", src.getString("billno"));
            for (String f : COPIED) {
                if (src.getDataEntityType().getFields().containsKey(f)) {
                    Object v = src.get(f);
                    bill.set(f, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                }
            }
            Store.get().put(bill);
            ids.add((Long) bill.getPkValue());
        }
        result.put("success", Boolean.TRUE);
        result.put("originalIds", ids);
        return result;
    }
}
