// Stand-in for the host platform (kd.bos): the org tree, from the bos_org records of the store (parent, iscompany).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public final class OrgUnitServiceHelper {
    private OrgUnitServiceHelper() {
    }

    /** The orgs under an org (all levels, by parent), with the org itself when includeSelf; the view types are
     * not told apart. */
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId, boolean includeSelf) {
        List<Long> out = new ArrayList<>();
        if (includeSelf) {
            out.add(orgId);
        }
        for (DynamicObject org : Store.get().query("bos_org", null)) {
            for (DynamicObject p = org.getDynamicObject("parent"); p != null; p = p.getDynamicObject("parent")) {
                if (orgId.equals(p.getPkValue())) {
                    out.add((Long) org.getPkValue());
                    break;
                }
            }
        }
        return out;
    }

    /** The company (legal entity) of an org: the org itself if it is one, else (searchUpward) the nearest
     * company above it; a map with id, number, name, or null. */
    public static Map<String, Object> getCompanyByOrg(Long orgId, Boolean isBizUnit, Boolean searchUpward) {
        DynamicObject org = Store.get().loadRef("bos_org", orgId);
        while (org != null && !org.getBoolean("iscompany")) {
            org = Boolean.TRUE.equals(searchUpward) ? org.getDynamicObject("parent") : null;
        }
        if (org == null) {
            return null;
        }
        Map<String, Object> out = new HashMap<>();
        out.put("id", org.getPkValue());
        out.put("number", org.getString("number"));
        out.put("name", org.getString("name"));
        return out;
    }
}
