// Stand-in for the host platform (kd.bos): the orgs the current user may use (bos_user.permorgs); the view type
// is not told apart.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.servicehelper.user.UserServiceHelper;

public final class OrgViewServiceHelper {
    private OrgViewServiceHelper() {
    }

    public static List<Map<String, String>> getAllPermissionOrgs(String entityName, String orgViewType) {
        List<Map<String, String>> out = new ArrayList<>();
        DynamicObject user = Store.get().loadRef("bos_user", UserServiceHelper.getCurrentUserId());
        if (user != null) {
            for (DynamicObject row : user.getDynamicObjectCollection("permorgs")) {
                DynamicObject org = row.getDynamicObject("fbasedataid");
                if (org != null) {
                    Map<String, String> m = new HashMap<>();
                    m.put("id", String.valueOf(org.getPkValue()));
                    m.put("number", org.getString("number"));
                    m.put("name", org.getString("name"));
                    out.add(m);
                }
            }
        }
        return out;
    }
}
