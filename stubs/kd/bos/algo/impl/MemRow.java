// Stand-in for Cosmic's kd.bos.algo.Row implementation: one row of a MemDataSet.
package kd.bos.algo.impl;

import java.util.Date;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

final class MemRow implements Row {
    private final RowMeta meta;
    private final Object[] values;

    MemRow(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public Date getDate(String field) {
        return Values.toDate(values[meta.getFieldIndex(field)]);
    }

    @Override
    public Long getLong(String field) {
        return Values.toLong(values[meta.getFieldIndex(field)]);
    }

    @Override
    public String getString(String field) {
        return Values.toStr(values[meta.getFieldIndex(field)]);
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(values);
    }
}
