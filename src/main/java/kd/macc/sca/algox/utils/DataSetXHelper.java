package kd.macc.sca.algox.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.RowX;

/**
 * DataSetX helpers of the standard-cost module.
 */
public final class DataSetXHelper {

    private DataSetXHelper() {
    }

    /**
     * Union of two data sets whose columns may differ: columns are matched by name; the result has the first one's
     * columns, then the second one's extra columns; a column missing on one side is null in that side's rows.
     */
    public static DataSetX unionIfRowDiff(DataSetX first, DataSetX second) {
        Map<String, Field> firstCols = columns(first.getRowMeta());
        Map<String, Field> secondCols = columns(second.getRowMeta());

        List<Field> missingInFirst = new ArrayList<>();
        for (Map.Entry<String, Field> e : secondCols.entrySet()) {
            if (!firstCols.containsKey(e.getKey())) {
                missingInFirst.add(e.getValue());
            }
        }
        List<Field> missingInSecond = new ArrayList<>();
        for (Map.Entry<String, Field> e : firstCols.entrySet()) {
            if (!secondCols.containsKey(e.getKey())) {
                missingInSecond.add(e.getValue());
            }
        }
        if (!missingInFirst.isEmpty()) {
            first = first.addFields(missingInFirst.toArray(new Field[0]), new Object[missingInFirst.size()]);
        }
        if (!missingInSecond.isEmpty()) {
            second = second.addFields(missingInSecond.toArray(new Field[0]), new Object[missingInSecond.size()]);
        }
        second = second.select(first.getRowMeta().getFieldNames());
        return first.union(second);
    }

    /** The rows, sorted by the given fields (each {@code field} or {@code field asc|desc}), as a DataSet. */
    public static DataSet getDsFromAlgoxRows(Iterable<RowX> rows, String[] sortFields, RowMeta rowMeta) {
        List<Object[]> values = new ArrayList<>();
        int count = rowMeta.getFieldCount();
        for (RowX row : rows) {
            Object[] v = new Object[count];
            for (int i = 0; i < count; i++) {
                v[i] = row.get(i);
            }
            values.add(v);
        }
        Iterator<Object[]> it = values.iterator();
        DataSet ds = Algo.create(DataSetXHelper.class.getName()).createDataSet(it, rowMeta);
        return sortFields == null || sortFields.length == 0 ? ds : ds.orderBy(sortFields);
    }

    /** Columns by lower-case name, in order, first occurrence of a repeated name only. */
    private static Map<String, Field> columns(RowMeta meta) {
        Map<String, Field> map = new LinkedHashMap<>();
        String[] names = meta.getFieldNames();
        Field[] fields = meta.getFields();
        for (int i = 0; i < names.length; i++) {
            map.putIfAbsent(names[i].toLowerCase(Locale.ROOT), fields[i]);
        }
        return map;
    }
}
