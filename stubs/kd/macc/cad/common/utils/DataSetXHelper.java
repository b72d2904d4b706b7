// Stand-in for Kingdee's kd.macc.cad.common.utils.DataSetXHelper: union of two DataSetX aligned by field name.
// Reads: no data.
package kd.macc.cad.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;

public class DataSetXHelper {

    /**
     * The rows of both: the first one's fields in its order, then the fields only the second has; columns are matched
     * by name (any letter case), a field a set lacks is null in its rows (0 for an Integer field: the row-kind
     * flags such as istotalrow that the callers sort and filter by).
     */
    public static DataSetX union(DataSetX first, DataSetX second) {
        return unionIfRowDiff(first, second);
    }

    /** As union: made for two sets whose field lists differ. */
    public static DataSetX unionIfRowDiff(DataSetX first, DataSetX second) {
        DataSetX a = withMissing(first, second);
        DataSetX b = withMissing(second, first);
        return a.union(b);
    }

    /** The set with the other one's fields that it lacks appended (null values, 0 for Integer fields). */
    private static DataSetX withMissing(DataSetX set, DataSetX other) {
        List<Field> own = Arrays.asList(set.getRowMeta().getFields());
        List<Field> missing = new ArrayList<>();
        for (Field f : other.getRowMeta().getFields()) {
            if (!own.contains(f) && !missing.contains(f)) {
                missing.add(f);
            }
        }
        Object[] values = new Object[missing.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = DataType.IntegerType.equals(missing.get(i).getDataType()) ? Integer.valueOf(0) : null;
        }
        return missing.isEmpty() ? set : set.addFields(missing.toArray(new Field[0]), values);
    }
}
