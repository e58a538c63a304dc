// Stand-in for the host platform (kd.bos): the type of a form or entity, with all its entries, the
// plug-ins the host attaches to it, its controls and operations (read from its metadata file).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType extends EntityType {
    private String appId;
    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();
    private final List<String> plugins = new ArrayList<>();
    private final List<String> importPlugins = new ArrayList<>();
    private final List<String> listPlugins = new ArrayList<>();
    private final Map<String, Map<String, Object>> controls = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> operations = new LinkedHashMap<>();

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }

    /** A field of the header or of any entry, by its key. */
    public IDataEntityProperty findProperty(String key) {
        for (EntityType type : allEntities.values()) {
            IDataEntityProperty p = type.getFields().get(key);
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    public List<String> getPlugins() {
        return plugins;
    }

    public List<String> getImportPlugins() {
        return importPlugins;
    }

    public List<String> getListPlugins() {
        return listPlugins;
    }

    public Map<String, Map<String, Object>> getControls() {
        return controls;
    }

    public Map<String, Map<String, Object>> getOperations() {
        return operations;
    }
}
