// Stand-in for the host platform (kd.bos): an imported row was put in the model.
package kd.bos.entity.datamodel.events;

import java.util.Map;

public class ImportDataEventArgs extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final transient Map<String, Object> sourceData;

    public ImportDataEventArgs(Object source, Map<String, Object> sourceData) {
        super(source);
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }
}
