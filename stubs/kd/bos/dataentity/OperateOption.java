// Stand-in for the host platform (kd.bos): variables passed to an operation.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class OperateOption {
    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public String getVariableValue(String key, String defaultValue) {
        return variables.getOrDefault(key, defaultValue);
    }

    public void setVariableValue(String key, String value) {
        variables.put(key, value);
    }

    public boolean tryGetVariableValue(String key, RefObject<String> value) {
        if (!variables.containsKey(key)) {
            return false;
        }
        value.setValue(variables.get(key));
        return true;
    }

    @Override
    public String toString() {
        return variables.toString();
    }
}
