// Stand-in for the host platform (kd.bos): string tests (as kd.bos.dataentity.utils.StringUtils).
package kd.bos.util;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return kd.bos.dataentity.utils.StringUtils.isEmpty(s);
    }

    public static boolean isNotEmpty(String s) {
        return kd.bos.dataentity.utils.StringUtils.isNotEmpty(s);
    }
}
