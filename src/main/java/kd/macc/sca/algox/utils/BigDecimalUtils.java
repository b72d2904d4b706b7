package kd.macc.sca.algox.utils;

import java.math.BigDecimal;

/**
 * BigDecimal helpers of the standard-cost module.
 */
public final class BigDecimalUtils {

    private BigDecimalUtils() {
    }

    /** The value itself, or zero for null. */
    public static BigDecimal getBigDecimalOrZero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
