/*
 * Looks up a system parameter value for the application that owns a form, preferring the row for
 * the given organisation over the row with no organisation.
 */
package kd.scmc.conm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 应用参数
 */
public class AppParameterHelper {

    /**
     * 表单所属应用在组织下的参数值（bos_sysparam：组织的参数优先，其次不分组织的参数）；未设置时为 null。
     */
    public static Object getAppParameterByFormId(String formId, Long orgId, String key) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(formId);
        // Without an entity type or app id there is nothing to filter on, so null is returned.
        if (type == null || type.getAppId() == null) {
            return null;
        }
        DynamicObject common = null;
        for (DynamicObject param : BusinessDataServiceHelper.load("bos_sysparam", "org," + key,
                new QFilter[] {new QFilter("app", "=", type.getAppId())})) {
            // If the loaded rows lack the requested property, the key is not a parameter of this
            // app and null is returned.
            if (param.getDynamicObjectType().getProperty(key) == null) {
                return null;
            }
            DynamicObject org = param.getDynamicObject("org");
            if (org == null) {
                // Only the first row without an organisation is kept, and it is used only when no
                // row matches orgId.
                common = common == null ? param : common;
            } else if (org.getPkValue().equals(orgId)) {
                return param.get(key);
            }
        }
        return common == null ? null : common.get(key);
    }
}
