// Stand-in for another app's helper (kd.mpscmm): decimal tests.
package kd.mpscmm.msbd.common.utils;

import java.math.BigDecimal;

public final class BigDecimalUtil {
    private BigDecimalUtil() {
    }

    /** Null or zero. */
    public static boolean isBlank(BigDecimal v) {
        return v == null || v.signum() == 0;
    }

    public static boolean isNotBlank(BigDecimal v) {
        return !isBlank(v);
    }
}
