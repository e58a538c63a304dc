/*
 * Gathers value helpers: a change check that ignores differences in how equal values are
 * represented, a blank test, and URL encoding that turns the checked encoding exception into a
 * business exception.
 */
package kd.scmc.conm.utils;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.exception.KDBizException;

/**
 * 通用工具
 */
public class CommonUtils {

    /**
     * 值是否真正改变：空值与空串视为相同，基础资料按主键、数值按大小、多语言文本按文本比较。
     */
    public static boolean isRealChanged(ChangeData changeData) {
        // Both sides are reduced first: base data becomes its primary key, locale text becomes its
        // text in the current language, and an empty string becomes null.
        Object oldValue = plain(changeData.getOldValue());
        Object newValue = plain(changeData.getNewValue());
        // Numbers compare by value and null counts as zero, so 1.0 against 1.00, or null against
        // 0, is no change. If the other side is a non-numeric object, the comparison falls through
        // to equals.
        if (oldValue instanceof BigDecimal || newValue instanceof BigDecimal) {
            BigDecimal o = oldValue instanceof BigDecimal ? (BigDecimal) oldValue : oldValue == null ? BigDecimal.ZERO : null;
            BigDecimal n = newValue instanceof BigDecimal ? (BigDecimal) newValue : newValue == null ? BigDecimal.ZERO : null;
            if (o != null && n != null) {
                return o.compareTo(n) != 0;
            }
        }
        return !Objects.equals(oldValue, newValue);
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof LocaleString) {
            value = ((LocaleString) value).getLocaleValue();
        }
        // Because the LocaleString is turned into text before this check, a locale text whose
        // current value is empty also ends up as null.
        return "".equals(value) ? null : value;
    }

    /**
     * 是否为空：null、空白文本、空集合、空 Map。
     */
    public static boolean isNull(Object value) {
        if (value instanceof CharSequence) {
            return value.toString().trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        // Any other non-null object that is not an empty map counts as filled, for example the
        // number 0 or a DynamicObject.
        return value == null || value instanceof Map && ((Map<?, ?>) value).isEmpty();
    }

    /**
     * URL 编码
     */
    public static String urlEncode(String value, String charset) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, charset);
        } catch (UnsupportedEncodingException e) {
            // The checked exception becomes a KDBizException whose message names the charset.
            throw new KDBizException("不支持的字符集：" + charset);
        }
    }
}
