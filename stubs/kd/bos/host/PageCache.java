// Stand-in for the host platform (kd.bos): the page cache of an open form, kept in memory.
package kd.bos.host;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    private final Map<String, String> values = new HashMap<>();

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public void putBigObject(String key, String value) {
        values.put(key, value);
    }

    @Override
    public String getBigObject(String key) {
        return values.get(key);
    }

    @Override
    public void removeBigObject(String key) {
        values.remove(key);
    }
}
