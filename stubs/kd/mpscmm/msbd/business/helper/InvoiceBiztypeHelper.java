// Stand-in for another app's helper (kd.mpscmm): the default invoice business type (bd_invoicebiztype) of an
// invoice category for the cloud of an app.
package kd.mpscmm.msbd.business.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class InvoiceBiztypeHelper {
    private InvoiceBiztypeHelper() {
    }

    /** The enabled type of the category whose clouds hold the app's cloud, the one marked default first; or null. */
    public static DynamicObject getInvoiceBizType(Long invoiceCategoryId, String appId) {
        AppInfo app = AppMetadataCache.getAppInfo(appId);
        if (app == null) {
            return null;
        }
        List<DynamicObject> found = Store.get().query("bd_invoicebiztype", new QFilter[] {
            new QFilter("invoicecategory", "=", invoiceCategoryId), new QFilter("enable", "=", "1"),
            new QFilter("mulbiz.fbasedataid.id", "=", app.getCloudId())});
        found.sort((a, b) -> Boolean.compare(b.getBoolean("isdefault"), a.getBoolean("isdefault")));
        return found.isEmpty() ? null : found.get(0);
    }
}
