// Stand-in for the host platform (kd.bos): the page cache of an open form.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);

    void putBigObject(String key, String value);

    String getBigObject(String key);

    void removeBigObject(String key);
}
