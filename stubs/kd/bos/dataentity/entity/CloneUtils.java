// Stand-in for the host platform (kd.bos): deep copy of a data object with its entries (base data
// references are shared).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class CloneUtils {
    private final boolean clearPrimaryKey;

    /**
     * In this stub, onlyDbProperty is ignored and every key the source holds is copied, whereas
     * the platform's CloneUtils can limit the copy to properties stored in the database.
     */
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKey) {
        this.clearPrimaryKey = clearPrimaryKey;
    }

    public Object clone(Object dataEntityType, Object dataEntity) {
        DynamicObject src = (DynamicObject) dataEntity;
        DynamicObject dst = new DynamicObject(src.getDataEntityType());
        for (String k : new ArrayList<>(src.ownKeys())) {
            Object v = src.getRaw(k);
            if (clearPrimaryKey && "id".equals(k)) {
                continue;
            }
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection to = dst.getDynamicObjectCollection(k);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    to.add((DynamicObject) clone(row.getDataEntityType(), row));
                }
            } else {
                dst.putRaw(k, v);
            }
        }
        return dst;
    }
}
