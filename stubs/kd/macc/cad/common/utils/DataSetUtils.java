// Stand-in for Kingdee's kd.macc.cad.common.utils.DataSetUtils: union of two DataSets aligned by field name.
// Reads: no data.
package kd.macc.cad.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class DataSetUtils {

    /**
     * The rows of both (both are read): the first one's fields in its order, then the second one's other fields;
     * columns are matched by name (any letter case), a field a set lacks is null in its rows.
     */
    public static DataSet union(DataSet first, DataSet second) {
        List<Field> fields = new ArrayList<>();
        for (Field f : first.getRowMeta().getFields()) {
            fields.add(f);
        }
        for (Field f : second.getRowMeta().getFields()) {
            if (!fields.contains(f)) {
                fields.add(f);
            }
        }
        RowMeta meta = new RowMeta(fields.toArray(new Field[0]));
        String[] names = meta.getFieldNames();
        List<Object[]> rows = new ArrayList<>();
        for (DataSet ds : new DataSet[]{first, second}) {
            RowMeta m = ds.getRowMeta();
            int[] map = new int[names.length];
            for (int i = 0; i < names.length; i++) {
                map[i] = m.getFieldIndex(names[i], false);
            }
            for (Row row : ds) {
                Object[] values = new Object[names.length];
                for (int i = 0; i < names.length; i++) {
                    values[i] = map[i] < 0 ? null : row.get(map[i]);
                }
                rows.add(values);
            }
        }
        return Algo.create(DataSetUtils.class.getName()).createDataSet(rows.iterator(), meta);
    }
}
