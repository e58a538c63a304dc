// Stand-in for another app's helper (kd.mpscmm): captions of fields from the metadata.
package kd.mpscmm.mscon.common.utils;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;

public final class MetaDataHelper {
    private MetaDataHelper() {
    }

    /** The full caption of a field path (entries, field, referred fields joined by "."). */
    public static String buildFullCaption(MainEntityType type, String fieldKey) {
        return EntityParseHelper.buildPropFullCaption(type, fieldKey);
    }

    /** The column captions of entry fields (paths from an entry row): the full caption without the entries. */
    public static String[] getEntryTableHead(BillEntityType type, List<String> fields) {
        String[] head = new String[fields.size()];
        for (int i = 0; i < head.length; i++) {
            String field = fields.get(i);
            DynamicProperty p = (DynamicProperty) type.findProperty(field.split("\\.")[0]);
            String full = EntityParseHelper.buildPropFullCaption(type, field);
            head[i] = p == null ? full : full.substring(EntityParseHelper.buildPropFullCaption(p).length()
                    - p.getDisplayName().getLocaleValue().length());
        }
        return head;
    }
}
