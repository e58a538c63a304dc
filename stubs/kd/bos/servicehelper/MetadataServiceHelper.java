// Stand-in for the host platform (kd.bos): the metadata of an entity, from its metadata file.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.host.Meta;

public final class MetadataServiceHelper {
    private MetadataServiceHelper() {
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        return Meta.get(entityNumber);
    }
}
