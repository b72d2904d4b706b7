// Stand-in for Cosmic's kd.bos.algo.DataSet implementation: an in-memory data set (rows + RowMeta + read cursor).
package kd.bos.algo.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Build one with {@code new MemDataSet(rowMeta, rows)} (or {@code Algo.create(key).createDataSet(it, rowMeta)}).
 * Reading rows (hasNext/next, for-each) moves its cursor; every other operation works on the rows not yet read and
 * leaves the cursor where it is.
 */
public class MemDataSet implements DataSet {

    private final Table table;
    private int pos;

    public MemDataSet(RowMeta meta, List<Object[]> rows) {
        this(new Table(meta, rows));
    }

    public MemDataSet(Table table) {
        this.table = table;
    }

    /** The rows not yet read, as a table. */
    public Table toTable() {
        return pos == 0 ? table : new Table(table.getMeta(), table.getRows().subList(pos, table.getRows().size()));
    }

    /** The rows not yet read of any DataSet (a foreign implementation is read through, i.e. consumed). */
    public static Table tableOf(DataSet ds) {
        if (ds instanceof MemDataSet) {
            return ((MemDataSet) ds).toTable();
        }
        RowMeta meta = ds.getRowMeta();
        List<Object[]> rows = new ArrayList<>();
        while (ds.hasNext()) {
            Row r = ds.next();
            Object[] o = new Object[meta.getFieldCount()];
            for (int i = 0; i < o.length; i++) {
                o[i] = r.get(i);
            }
            rows.add(o);
        }
        return new Table(meta, rows);
    }

    @Override
    public RowMeta getRowMeta() {
        return table.getMeta();
    }

    @Override
    public boolean hasNext() {
        return pos < table.getRows().size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new MemRow(table.getMeta(), table.getRows().get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
        pos = table.getRows().size();
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(toTable());
    }

    @Override
    public DataSet select(String items) {
        return select(Expr.splitList(items).toArray(new String[0]));
    }

    @Override
    public DataSet select(String[] items) {
        return new MemDataSet(toTable().select(items));
    }

    @Override
    public DataSet filter(String condition) {
        return new MemDataSet(toTable().filter(condition));
    }

    @Override
    public DataSet addField(String expression, String alias) {
        return new MemDataSet(toTable().addField(expression, alias));
    }

    @Override
    public DataSet removeFields(String... fields) {
        return new MemDataSet(toTable().removeFields(fields));
    }

    @Override
    public DataSet union(DataSet other) {
        return new MemDataSet(toTable().union(tableOf(other)));
    }

    @Override
    public DataSet orderBy(String[] items) {
        return new MemDataSet(toTable().orderBy(items));
    }

    @Override
    public DataSet distinct() {
        return new MemDataSet(toTable().distinct());
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        final Table src = toTable();
        final String[] keys = fields.clone();
        final List<Table.Agg> aggs = new ArrayList<>();
        return new GroupbyDataSet() {
            @Override
            public GroupbyDataSet sum(String field) {
                aggs.add(new Table.Agg(false, field, null));
                return this;
            }

            @Override
            public DataSet finish() {
                return new MemDataSet(src.group(keys, aggs));
            }
        };
    }

    @Override
    public JoinDataSet join(DataSet right, JoinType type) {
        // In this stub every join type other than LEFT runs as an inner join, so unmatched right
        // rows are always dropped, whereas Cosmic's DataSet also carries out right and full outer
        // joins.
        return new MemJoin(toTable(), tableOf(right), type == JoinType.LEFT);
    }

    @Override
    public JoinDataSet leftJoin(DataSet right) {
        return join(right, JoinType.LEFT);
    }

    @Override
    public String toString() {
        return "MemDataSet[" + table.getMeta() + "; " + (table.getRows().size() - pos) + " rows left]";
    }

    private static final class MemJoin implements JoinDataSet {
        private final Table left;
        private final Table right;
        private final boolean leftOuter;
        private final List<String[]> on = new ArrayList<>();
        private String[] leftItems;
        private String[] rightItems;

        MemJoin(Table left, Table right, boolean leftOuter) {
            this.left = left;
            this.right = right;
            this.leftOuter = leftOuter;
        }

        @Override
        public JoinDataSet on(String leftField, String rightField) {
            on.add(new String[]{leftField, rightField});
            return this;
        }

        @Override
        public JoinDataSet select(String[] fields) {
            leftItems = fields;
            rightItems = null;
            return this;
        }

        @Override
        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            leftItems = leftFields;
            rightItems = rightFields;
            return this;
        }

        @Override
        public DataSet finish() {
            return new MemDataSet(Table.join(left, right, leftOuter, on, leftItems, rightItems));
        }
    }
}
