// Part of the stand-in for Cosmic's data-set engine (kd.bos.algo): value conversions and comparisons shared by rows and expressions.
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import kd.bos.algo.DataType;

public final class Values {

    private Values() {
    }

    public static BigDecimal toBigDecimal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof BigInteger) {
            return new BigDecimal((BigInteger) v);
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public static Long toLong(Object v) {
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        if (v instanceof Number && !(v instanceof BigDecimal)) {
            return ((Number) v).longValue();
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        BigDecimal d = toBigDecimal(v);
        return d == null ? null : d.longValue();
    }

    public static Integer toInteger(Object v) {
        if (v == null || v instanceof Integer) {
            return (Integer) v;
        }
        Long l = toLong(v);
        return l == null ? null : l.intValue();
    }

    public static String toStr(Object v) {
        if (v == null || v instanceof String) {
            return (String) v;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return String.valueOf(v);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    /** Truth of a value used as a condition: booleans, non-zero numbers, "true"/"1". */
    public static boolean isTrue(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return toBigDecimal(v).signum() != 0;
        }
        String s = v.toString().trim();
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    /** Converts a number to the Java class of a numeric column type; other values are returned as they are. */
    public static Object coerce(Object v, DataType t) {
        if (v == null || t == null) {
            return v;
        }
        if (DataType.BigDecimalType.equals(t) && (v instanceof Number)) {
            return toBigDecimal(v);
        }
        if (DataType.LongType.equals(t) && v instanceof Number) {
            return toLong(v);
        }
        if (DataType.IntegerType.equals(t) && v instanceof Number) {
            return toInteger(v);
        }
        if (DataType.DoubleType.equals(t) && v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        return v;
    }

    /** The column type of a Java value (String for null). */
    public static DataType typeOf(Object v) {
        if (v instanceof BigDecimal) {
            return DataType.BigDecimalType;
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return DataType.IntegerType;
        }
        if (v instanceof Long || v instanceof BigInteger) {
            return DataType.LongType;
        }
        if (v instanceof Double || v instanceof Float) {
            return DataType.DoubleType;
        }
        if (v instanceof Boolean) {
            return DataType.BooleanType;
        }
        if (v instanceof java.sql.Timestamp) {
            return DataType.TimestampType;
        }
        if (v instanceof Date) {
            return DataType.DateType;
        }
        return DataType.StringType;
    }

    public static boolean isNumeric(DataType t) {
        return DataType.BigDecimalType.equals(t) || DataType.LongType.equals(t) || DataType.IntegerType.equals(t)
                || DataType.DoubleType.equals(t);
    }

    /**
     * Compares two values by value: numbers of any class numerically (also against a numeric string), dates by time,
     * booleans, strings. Returns null when either is null.
     */
    public static Integer compare(Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Character) {
            a = a.toString();
        }
        if (b instanceof Character) {
            b = b.toString();
        }
        if (a instanceof Boolean && !(b instanceof Boolean)) {
            a = b instanceof Number ? (((Boolean) a) ? 1 : 0) : a.toString();
        }
        if (b instanceof Boolean && !(a instanceof Boolean)) {
            b = a instanceof Number ? (((Boolean) b) ? 1 : 0) : b.toString();
        }
        if (a instanceof Number && b instanceof Number) {
            return toBigDecimal(a).compareTo(toBigDecimal(b));
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = parseOrNull(a);
            BigDecimal y = parseOrNull(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
            return toStr(a).compareTo(toStr(b));
        }
        if (a instanceof Date || b instanceof Date) {
            return Long.compare(toDate(a).getTime(), toDate(b).getTime());
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        if (a instanceof String && b instanceof String) {
            int c = ((String) a).compareTo((String) b);
            return c == 0 ? 0 : (c < 0 ? -1 : 1);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            @SuppressWarnings("unchecked")
            int c = ((Comparable<Object>) a).compareTo(b);
            return c;
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal parseOrNull(Object v) {
        try {
            return toBigDecimal(v);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Value equality as in expressions: by value across numeric classes; null equals nothing. */
    public static boolean equal(Object a, Object b) {
        Integer c = compare(a, b);
        return c != null && c == 0;
    }

    /** Whether an empty value meets a numeric zero: Cosmic stores an empty reference (or number) as 0. */
    public static boolean nullMeetsZero(Object a, Object b) {
        return a == null && b instanceof Number && toBigDecimal(b).signum() == 0
                || b == null && a instanceof Number && toBigDecimal(a).signum() == 0;
    }

    /** Order for sorting: nulls first, then {@link #compare}. */
    public static int compareForSort(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return compare(a, b);
    }

    /** A key with equals/hashCode by value (numbers of any class equal by value, dates by time); null is a value too. */
    public static Object key(Object v) {
        if (v instanceof Number) {
            BigDecimal d = toBigDecimal(v);
            return d.signum() == 0 ? BigDecimal.ZERO : d.stripTrailingZeros();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        if (v instanceof Date) {
            return Arrays.asList("date", ((Date) v).getTime());
        }
        return v;
    }
}
