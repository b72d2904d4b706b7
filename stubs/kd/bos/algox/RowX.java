// Stand-in for Cosmic's kd.bos.algox.RowX: a mutable row of a DataSetX, read and written by index.
package kd.bos.algox;

import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.algo.impl.Values;

public class RowX {

    private final Object[] values;

    public RowX(int fieldCount) {
        this.values = new Object[fieldCount];
    }

    /** Package-private: wraps the array as it is (the engine passes a copy). */
    RowX(Object[] values) {
        this.values = values;
    }

    /** Package-private: the values array itself. */
    Object[] values() {
        return values;
    }

    public RowX copy() {
        return new RowX(values.clone());
    }

    public Object get(int index) {
        return values[index];
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    public BigDecimal getBigDecimal(int index) {
        return Values.toBigDecimal(values[index]);
    }

    public Long getLong(int index) {
        return Values.toLong(values[index]);
    }

    public Integer getInteger(int index) {
        return Values.toInteger(values[index]);
    }

    public String getString(int index) {
        return Values.toStr(values[index]);
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
