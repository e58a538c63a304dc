// Stand-in for the host platform (kd.bos): apps' metadata, from the bos_devportal_bizapp records of the store.
package kd.bos.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class AppMetadataCache {
    private AppMetadataCache() {
    }

    /** The app whose number (or id) is appId, or null. */
    public static AppInfo getAppInfo(String appId) {
        List<DynamicObject> apps = Store.get().query("bos_devportal_bizapp",
                new QFilter("number", "=", appId).or(new QFilter("id", "=", appId)).toArray());
        if (apps.isEmpty()) {
            return null;
        }
        DynamicObject app = apps.get(0);
        DynamicObject cloud = app.getDynamicObject("bizcloud");
        return new AppInfo(String.valueOf(app.getPkValue()), cloud == null ? null : String.valueOf(cloud.getPkValue()));
    }
}
