// Stand-in for the host platform (kd.bos): the type of a base data entity.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    /** 1: the record is its own master; 2: it points to its master (bd_material) through masterid. */
    public int getMasteridType() {
        return getFields().containsKey("masterid") ? 2 : 1;
    }
}
