// Stand-in for Cosmic's kd.bos.algo.RowMeta: the ordered columns of a data set; lookup by name ignores letter case.
package kd.bos.algo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Field[] fields;
    private final String[] names;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
        this.names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].name;
            index.putIfAbsent(names[i].toLowerCase(Locale.ROOT), i);
        }
    }

    public int getFieldCount() {
        return fields.length;
    }

    /** Index of the first column of that name (any letter case); fails when there is none. */
    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    /** Index of the first column of that name (any letter case); -1 when absent unless {@code failIfAbsent}. */
    public int getFieldIndex(String name, boolean failIfAbsent) {
        Integer i = name == null ? null : index.get(name.trim().toLowerCase(Locale.ROOT));
        if (i == null) {
            if (failIfAbsent) {
                throw new IllegalArgumentException("field not found: " + name + " in " + String.join(",", names));
            }
            return -1;
        }
        return i;
    }

    public String[] getFieldNames() {
        return names.clone();
    }

    public Field[] getFields() {
        return fields.clone();
    }

    @Override
    public String toString() {
        return String.join(",", names);
    }
}
