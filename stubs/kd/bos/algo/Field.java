// Stand-in for Cosmic's kd.bos.algo.Field: a named, typed column; equal to another field of the same name (any letter case).
package kd.bos.algo;

import java.io.Serializable;
import java.util.Locale;

public class Field implements Serializable {
    private static final long serialVersionUID = 1L;

    final String name; // package-private: RowMeta reads it
    private final DataType dataType;

    public Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public DataType getDataType() {
        return dataType;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Field && ((Field) o).name.equalsIgnoreCase(name);
    }

    @Override
    public int hashCode() {
        return name.toLowerCase(Locale.ROOT).hashCode();
    }

    @Override
    public String toString() {
        return name + ":" + dataType;
    }
}
