/*
 * Lists the header fields of a bill entity that can serve as variables, mapping each field key to
 * its display name in the current locale. The LinkedHashMap keeps the fields in the order the
 * entity metadata yields them.
 */
package kd.scmc.conm.business.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PictureProp;

/**
 * 元数据解析
 */
public class MetaDataParseHelper {

    /**
     * 单据头可作变量的字段（编码、名称），按元数据顺序；不含主键、分录、多选基础资料、附件和图片。
     */
    public static Map<String, String> getHeadVisField(MainEntityType entityType) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (IDataEntityProperty prop : entityType.getFields().values()) {
            // Skips the primary key and every field that holds a collection or a file: entries,
            // multi-select base data, attachments and pictures.
            if ("id".equals(prop.getName()) || prop instanceof EntryProp || prop instanceof MulBasedataProp
                    || prop instanceof AttachmentProp || prop instanceof PictureProp) {
                continue;
            }
            fields.put(prop.getName(), prop.getDisplayName().getLocaleValue());
        }
        return fields;
    }
}
