// Stand-in for the host platform (kd.bos): the current user (from the run's context) and bos_user records.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public final class UserServiceHelper {
    private UserServiceHelper() {
    }

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The user's main org (bos_user.mainorg), or null. */
    public static Long getUserMainOrgId(long userId) {
        DynamicObject user = Store.get().loadRef("bos_user", userId);
        DynamicObject org = user == null ? null : user.getDynamicObject("mainorg");
        return org == null ? null : (Long) org.getPkValue();
    }
}
