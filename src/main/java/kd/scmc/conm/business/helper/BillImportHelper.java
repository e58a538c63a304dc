/*
 * Records in the page cache how imported bills were created, read from each source row's
 * billcretype, and offers tests for the API and import values.
 */
package kd.scmc.conm.business.helper;

import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;

/**
 * 导入创建类型标识（页面缓存 billcretype）。"1"：API 调用，校验并补全单据信息；
 * "2"：引入，引入插件不校验不补值，默认值由表单新建事件带出；空：普通导入，校验并补值。
 */
public class BillImportHelper {

    private static final String CACHE_KEY = "billcretype";
    private static final String API = "1";
    private static final String IMPORT = "2";

    /**
     * 按导入数据行的 billcretype 记录创建类型，最后一个取值为 "1"/"2" 的行为准。
     */
    public static void billCreTypeFlag(IPageCache pageCache, List<Map<String, Object>> sourceDataList) {
        for (Map<String, Object> sourceData : sourceDataList) {
            Object flag = sourceData.get(CACHE_KEY);
            // Values other than "1" and "2" are ignored, so if none is present the cache keeps
            // whatever it held before; the cast holds because equals matched a String.
            if (API.equals(flag) || IMPORT.equals(flag)) {
                pageCache.put(CACHE_KEY, (String) flag);
            }
        }
    }

    /**
     * 是否引入（创建类型 "2"）
     */
    public static boolean isImport(String billCreType) {
        return IMPORT.equals(billCreType);
    }

    /**
     * 是否 API 调用（创建类型 "1"）
     */
    public static boolean isAPI(String billCreType) {
        return API.equals(billCreType);
    }
}
