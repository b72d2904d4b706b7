package kd.bos.algox;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;

/** Builds test data sets from compact specs and reads results back (shared by the tests of several packages). */
public final class TestData {

    /**
     * One session serves every test: dsx builds on it, and rows(DataSetX) commits and reads back
     * through it.
     */
    public static final LocalJobSession SESSION = new LocalJobSession();

    private TestData() {
    }

    /** {@code "a:s,b:l,c:i,d:d,e:b,f:t"}: String, Long, Integer, BigDecimal, Boolean, Date. */
    public static RowMeta meta(String spec) {
        List<Field> fields = new ArrayList<>();
        for (String col : spec.split(",")) {
            // Each column is written name:letter, and spaces around commas are trimmed. A column
            // without a colon throws at p[1], and an unknown letter means String.
            String[] p = col.trim().split(":");
            DataType t;
            switch (p[1]) {
                case "l": t = DataType.LongType; break;
                case "i": t = DataType.IntegerType; break;
                case "d": t = DataType.BigDecimalType; break;
                case "b": t = DataType.BooleanType; break;
                case "t": t = DataType.DateType; break;
                default: t = DataType.StringType;
            }
            fields.add(new Field(p[0], t));
        }
        return new RowMeta(fields.toArray(new Field[0]));
    }

    /** A row of that layout from name/value pairs; other columns null. */
    public static Object[] row(RowMeta meta, Object... namesAndValues) {
        // Arguments come in name, value pairs. An odd count throws at i + 1, and a later pair for
        // the same name overwrites an earlier one.
        Object[] r = new Object[meta.getFieldCount()];
        for (int i = 0; i < namesAndValues.length; i += 2) {
            r[meta.getFieldIndex((String) namesAndValues[i])] = namesAndValues[i + 1];
        }
        return r;
    }

    public static DataSet ds(RowMeta meta, Object[]... rows) {
        return Algo.create("test").createDataSet(Arrays.asList(rows).iterator(), meta);
    }

    public static DataSetX dsx(RowMeta meta, Object[]... rows) {
        return SESSION.fromInput(new DataSetInput(ds(meta, rows)));
    }

    public static DataSetX dsx(String spec, Object[]... rows) {
        return dsx(meta(spec), rows);
    }

    public static List<Object[]> rows(DataSet ds) {
        List<Object[]> out = new ArrayList<>();
        // Copies every column by position, in the order of the row layout.
        int n = ds.getRowMeta().getFieldCount();
        for (Row r : ds) {
            Object[] o = new Object[n];
            for (int i = 0; i < n; i++) {
                o[i] = r.get(i);
            }
            out.add(o);
        }
        return out;
    }

    /** The rows of a DataSetX, read the way the report code does: output, commit, readDataSet. */
    public static List<Object[]> rows(DataSetX x) {
        // The commit waits up to one minute before the output is read back by its id.
        DataSetOutput out = new DataSetOutput(x.getRowMeta());
        x.output(out);
        SESSION.commit(1, java.util.concurrent.TimeUnit.MINUTES);
        return rows(SESSION.readDataSet(out.getId()));
    }

    /** The value of a named column of a row of that layout. */
    public static Object get(RowMeta meta, Object[] row, String name) {
        return row[meta.getFieldIndex(name)];
    }

    public static BigDecimal bd(String s) {
        return new BigDecimal(s);
    }

    /** Numeric equality by value (null only equals null). */
    public static void assertNum(String expected, Object actual) {
        assertNum(expected, actual, "");
    }

    public static void assertNum(String expected, Object actual, String message) {
        // When only one side is null, this fails.
        if (expected == null || actual == null) {
            assertEquals(expected, actual, message);
        } else {
            // compareTo ignores scale, so 2.5 equals 2.50. The actual value goes through toString,
            // so Long, Integer and BigDecimal results compare alike.
            assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(actual.toString())),
                    message + " expected " + expected + " but was " + actual);
        }
    }
}
