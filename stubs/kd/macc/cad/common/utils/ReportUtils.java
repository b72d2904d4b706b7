// Stand-in for Kingdee's kd.macc.cad.common.utils.ReportUtils: "merge same" display of report grid rows.
// Reads: no data (the grid rows given).
package kd.macc.cad.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ReportUtils {

    /**
     * Blanks (sets to null) repeated values, as merged cells: in each row after the first, a column of
     * {@code clearFields} is blanked when the row equals the previous row (original values) on the compare columns
     * up to and including that column in {@code compareFields} (on all of them when the column is not one of them).
     * The callers pass the same list twice, so a column is blanked when it and every column before it repeat.
     */
    public static void clearFileNameValue(String[] clearFields, DynamicObjectCollection rows, String[] compareFields) {
        if (clearFields == null || rows == null || rows.size() < 2) {
            return;
        }
        List<String> compare = compareFields == null ? new ArrayList<String>() : Arrays.asList(compareFields);
        List<Object[]> original = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            Object[] values = new Object[compare.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(compare.get(i));
            }
            original.add(values);
        }
        for (int r = rows.size() - 1; r > 0; r--) {
            Object[] cur = original.get(r);
            Object[] prev = original.get(r - 1);
            for (String field : clearFields) {
                int upTo = compare.indexOf(field);
                int last = upTo < 0 ? compare.size() - 1 : upTo;
                boolean same = !compare.isEmpty();
                for (int i = 0; same && i <= last; i++) {
                    same = DataStore.equal(cur[i], prev[i]);
                }
                if (same) {
                    rows.get(r).set(field, null);
                }
            }
        }
    }
}
