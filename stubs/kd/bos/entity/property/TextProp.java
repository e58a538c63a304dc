// Stand-in for the host platform (kd.bos): a field type of the form metadata.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {
    public Object getDefValue() {
        return newDefault(null);
    }

    private int maxLength = 255;

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public int getMaxLenth() {
        return maxLength;
    }
}
