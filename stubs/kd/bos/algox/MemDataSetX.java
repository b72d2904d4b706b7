// Stand-in for Cosmic's kd.bos.algox.DataSetX implementation: an in-memory data set tied to its LocalJobSession.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.Table;
import kd.bos.algo.output.DataSetOutput;

/**
 * Eager and immutable: each operation computes a new table. A data set made by {@code groupBy(..).sum/max} also keeps
 * its grouping (source, keys, aggregations) so that a further {@code sum/max} adds one more aggregation.
 */
final class MemDataSetX implements DataSetX {

    private final LocalJobSession session;
    private final Table table;
    // grouping state, only after groupBy(..).sum/max
    private final Table groupSource;
    private final String[] groupKeys;
    private final List<Table.Agg> aggs;

    MemDataSetX(LocalJobSession session, Table table) {
        this(session, table, null, null, null);
    }

    private MemDataSetX(LocalJobSession session, Table table, Table groupSource, String[] groupKeys,
                        List<Table.Agg> aggs) {
        this.session = session;
        this.table = table;
        this.groupSource = groupSource;
        this.groupKeys = groupKeys;
        this.aggs = aggs;
    }

    Table table() {
        return table;
    }

    private MemDataSetX with(Table t) {
        return new MemDataSetX(session, t);
    }

    private static Table tableOf(DataSetX x) {
        if (!(x instanceof MemDataSetX)) {
            throw new IllegalArgumentException("not a DataSetX of the in-memory engine: " + x);
        }
        return ((MemDataSetX) x).table;
    }

    private MemDataSetX aggregate(Table src, String[] keys, List<Table.Agg> before, Table.Agg add) {
        List<Table.Agg> all = new ArrayList<>(before);
        all.add(add);
        return new MemDataSetX(session, src.group(keys, all), src, keys, Collections.unmodifiableList(all));
    }

    @Override
    public RowMeta getRowMeta() {
        return table.getMeta();
    }

    @Override
    public DataSetX map(MapFunction function) {
        function.sourceRowMeta = table.getMeta();
        List<Object[]> out = new ArrayList<>(table.getRows().size());
        for (Object[] r : table.getRows()) {
            RowX res = function.map(new RowX(r.clone()));
            if (res != null) {
                out.add(res.values().clone());
            }
        }
        RowMeta meta = function.getResultRowMeta();
        return with(new Table(meta == null ? table.getMeta() : meta, out));
    }

    @Override
    public DataSetX filter(String condition) {
        return with(table.filter(condition));
    }

    @Override
    public Grouper groupBy(String[] fields) {
        final String[] keys = fields.clone();
        return new Grouper() {
            @Override
            public DataSetX sum(String field) {
                return sum(field, null);
            }

            @Override
            public DataSetX sum(String field, String alias) {
                return aggregate(table, keys, Collections.<Table.Agg>emptyList(), new Table.Agg(false, field, alias));
            }

            @Override
            public DataSetX max(String field) {
                return aggregate(table, keys, Collections.<Table.Agg>emptyList(), new Table.Agg(true, field, null));
            }

            @Override
            public DataSetX reduceGroup(GroupReduceFunction function) {
                function.sourceRowMeta = table.getMeta();
                final List<Object[]> out = new ArrayList<>();
                Collector collector = row -> out.add(row.values().clone());
                for (List<Object[]> group : table.groups(keys)) {
                    List<RowX> rows = new ArrayList<>(group.size());
                    for (Object[] r : group) {
                        rows.add(new RowX(r.clone()));
                    }
                    function.reduce(rows, collector);
                }
                RowMeta meta = function.getResultRowMeta();
                return with(new Table(meta == null ? table.getMeta() : meta, out));
            }
        };
    }

    private void requireGrouping(String op) {
        if (groupSource == null) {
            throw new IllegalStateException(op + " is only valid after groupBy(..).sum/max");
        }
    }

    @Override
    public DataSetX sum(String field) {
        return sum(field, null);
    }

    @Override
    public DataSetX sum(String field, String alias) {
        requireGrouping("sum");
        return aggregate(groupSource, groupKeys, aggs, new Table.Agg(false, field, alias));
    }

    @Override
    public DataSetX max(String field) {
        requireGrouping("max");
        return aggregate(groupSource, groupKeys, aggs, new Table.Agg(true, field, null));
    }

    @Override
    public DataSetX addFields(Field[] fields, Object[] values) {
        return with(table.addFields(fields, values));
    }

    @Override
    public DataSetX removeFields(String... fields) {
        return with(table.removeFields(fields));
    }

    @Override
    public DataSetX select(String[] items) {
        return with(table.select(items));
    }

    @Override
    public JoinDataSetX join(DataSetX right) {
        return new Join(tableOf(right), false);
    }

    @Override
    public JoinDataSetX leftJoin(DataSetX right) {
        return new Join(tableOf(right), true);
    }

    @Override
    public DataSetX union(DataSetX other) {
        return with(table.union(tableOf(other)));
    }

    @Override
    public DataSetX orderBy(String[] items) {
        return with(table.orderBy(items));
    }

    @Override
    public DataSetX distinct(String[] fields) {
        return with(table.distinct(fields));
    }

    @Override
    public void output(DataSetOutput output) {
        session.record(output.getId(), table);
    }

    @Override
    public String toString() {
        return "DataSetX[" + table.getMeta() + "; " + table.getRows().size() + " rows]";
    }

    private final class Join implements JoinDataSetX {
        private final Table right;
        private final boolean leftOuter;
        private final List<String[]> on = new ArrayList<>();

        Join(Table right, boolean leftOuter) {
            this.right = right;
            this.leftOuter = leftOuter;
        }

        @Override
        public JoinDataSetX on(String leftField, String rightField) {
            on.add(new String[]{leftField, rightField});
            return this;
        }

        @Override
        public DataSetX select(String[] leftFields, String[] rightFields) {
            return with(Table.join(table, right, leftOuter, on, leftFields, rightFields));
        }
    }
}
