// Part of the stand-in for Cosmic's data-set engine (kd.bos.algo/kd.bos.algox): the relational operations over in-memory rows.
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

/**
 * Immutable rows (Object[] per row, never changed once in a table) with their RowMeta. Every operation returns a new
 * table; the row arrays of the source are shared, never modified.
 */
public final class Table {

    private final RowMeta meta;
    private final List<Object[]> rows;

    public Table(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = Collections.unmodifiableList(rows);
    }

    public RowMeta getMeta() {
        return meta;
    }

    public List<Object[]> getRows() {
        return rows;
    }

    private DataType typeAt(int i) {
        return meta.getFields()[i].getDataType();
    }

    /** Each item one expression with an optional alias. */
    public Table select(String[] items) {
        List<Expr.Bound> bound = new ArrayList<>();
        Map<Integer, Integer> plainIdx = new HashMap<>();
        Field[] fields = new Field[items.length];
        for (int i = 0; i < items.length; i++) {
            int plain = meta.getFieldIndex(items[i], false);
            if (plain >= 0) { // a column name as it is, even one the expression grammar would not read
                bound.add(null);
                fields[i] = new Field(items[i].trim(), typeAt(plain));
                plainIdx.put(i, plain);
                continue;
            }
            Expr e = Expr.parse(items[i]);
            Expr.Bound b = e.bind(meta);
            bound.add(b);
            fields[i] = new Field(e.getName(), b.getDataType());
        }
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            Object[] o = new Object[items.length];
            for (int i = 0; i < o.length; i++) {
                Integer p = plainIdx.get(i);
                o[i] = p != null ? r[p] : bound.get(i).eval(r);
            }
            out.add(o);
        }
        return new Table(new RowMeta(fields), out);
    }

    public Table filter(String condition) {
        Expr.Bound b = Expr.parse(condition).bind(meta);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            if (b.test(r)) {
                out.add(r);
            }
        }
        return new Table(meta, out);
    }

    /** Appends one computed column; an alias written inside the expression is ignored in favour of {@code alias}. */
    public Table addField(String expression, String alias) {
        Expr.Bound b = Expr.parse(expression).bind(meta);
        Field[] fields = Arrays.copyOf(meta.getFields(), meta.getFieldCount() + 1);
        fields[fields.length - 1] = new Field(alias, b.getDataType());
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            Object[] o = Arrays.copyOf(r, fields.length);
            o[fields.length - 1] = b.eval(r);
            out.add(o);
        }
        return new Table(new RowMeta(fields), out);
    }

    /** Appends constant columns. */
    public Table addFields(Field[] added, Object[] values) {
        int n = meta.getFieldCount();
        Field[] fields = Arrays.copyOf(meta.getFields(), n + added.length);
        Object[] vals = new Object[added.length];
        for (int i = 0; i < added.length; i++) {
            fields[n + i] = added[i];
            vals[i] = Values.coerce(values == null || i >= values.length ? null : values[i], added[i].getDataType());
        }
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            Object[] o = Arrays.copyOf(r, fields.length);
            System.arraycopy(vals, 0, o, n, vals.length);
            out.add(o);
        }
        return new Table(new RowMeta(fields), out);
    }

    /** Drops every column of those names (any letter case); names that are absent are ignored. */
    public Table removeFields(String... names) {
        Set<String> drop = new LinkedHashSet<>();
        for (String s : names) {
            drop.add(s.trim().toLowerCase(Locale.ROOT));
        }
        String[] all = meta.getFieldNames();
        List<Integer> keep = new ArrayList<>();
        for (int i = 0; i < all.length; i++) {
            if (!drop.contains(all[i].toLowerCase(Locale.ROOT))) {
                keep.add(i);
            }
        }
        return project(keep);
    }

    private Table project(List<Integer> keep) {
        Field[] src = meta.getFields();
        Field[] fields = new Field[keep.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = src[keep.get(i)];
        }
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            Object[] o = new Object[fields.length];
            for (int i = 0; i < o.length; i++) {
                o[i] = r[keep.get(i)];
            }
            out.add(o);
        }
        return new Table(new RowMeta(fields), out);
    }

    /**
     * This table's rows then the other's; the other's columns are matched by name (missing ones give null). A whole
     * number column united with a decimal one becomes decimal.
     */
    public Table union(Table other) {
        String[] names = meta.getFieldNames();
        int[] map = new int[names.length];
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            map[i] = other.meta.getFieldIndex(names[i], false);
            DataType t = typeAt(i);
            if (map[i] >= 0 && (DataType.LongType.equals(t) || DataType.IntegerType.equals(t))
                    && DataType.BigDecimalType.equals(other.typeAt(map[i]))) {
                t = DataType.BigDecimalType;
            }
            fields[i] = new Field(names[i], t);
        }
        List<Object[]> out = new ArrayList<>();
        for (Table t : Arrays.asList(this, other)) {
            for (Object[] r : t.rows) {
                Object[] o = new Object[names.length];
                for (int i = 0; i < o.length; i++) {
                    int from = t == this ? i : map[i];
                    o[i] = from < 0 ? null : Values.coerce(r[from], fields[i].getDataType());
                }
                out.add(o);
            }
        }
        return new Table(new RowMeta(fields), out);
    }

    /** Items {@code field [asc|desc]}; stable; nulls first when ascending, last when descending. */
    public Table orderBy(String[] items) {
        Comparator<Object[]> cmp = null;
        for (String item : items) {
            String[] parts = item.trim().split("\\s+");
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[parts.length - 1]);
            boolean hasDir = parts.length > 1 && (desc || "asc".equalsIgnoreCase(parts[parts.length - 1]));
            String name = hasDir ? item.trim().substring(0, item.trim().length() - parts[parts.length - 1].length()).trim()
                    : item.trim();
            final int idx = meta.getFieldIndex(name);
            Comparator<Object[]> c = (x, y) -> Values.compareForSort(x[idx], y[idx]);
            if (desc) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        List<Object[]> out = new ArrayList<>(rows);
        if (cmp != null) {
            out.sort(cmp);
        }
        return new Table(meta, out);
    }

    /** Distinct rows (all columns), first occurrence kept, order kept. */
    public Table distinct() {
        return distinct(meta.getFieldNames());
    }

    /** Rows distinct on those fields, keeping every column of the first occurrence. */
    public Table distinct(String[] fields) {
        int[] idx = indexes(fields);
        Set<List<Object>> seen = new LinkedHashSet<>();
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            if (seen.add(keyOf(r, idx))) {
                out.add(r);
            }
        }
        return new Table(meta, out);
    }

    private int[] indexes(String[] fields) {
        int[] idx = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            idx[i] = meta.getFieldIndex(fields[i]);
        }
        return idx;
    }

    private static List<Object> keyOf(Object[] r, int[] idx) {
        List<Object> k = new ArrayList<>(idx.length);
        for (int i : idx) {
            k.add(Values.key(r[i]));
        }
        return k;
    }

    /** Groups of rows by the key fields, in order of first appearance (no keys: one group, if any row). */
    public List<List<Object[]>> groups(String[] keys) {
        int[] idx = indexes(keys);
        Map<List<Object>, List<Object[]>> map = new LinkedHashMap<>();
        for (Object[] r : rows) {
            map.computeIfAbsent(keyOf(r, idx), k -> new ArrayList<>()).add(r);
        }
        return new ArrayList<>(map.values());
    }

    /** An aggregation of a grouping: sum or max of a field, named by the alias (else the field). */
    public static final class Agg {
        final boolean max;
        final String field;
        final String alias;

        public Agg(boolean max, String field, String alias) {
            this.max = max;
            this.field = field;
            this.alias = alias == null ? field : alias;
        }
    }

    /**
     * Group by the keys: the key columns (values of the group's first row) then one column per aggregation. Sum skips
     * nulls (all null gives null) and gives BigDecimal, Long for Integer/Long columns, Double for Double columns; max
     * keeps the column type.
     */
    public Table group(String[] keys, List<Agg> aggs) {
        int[] kidx = indexes(keys);
        Field[] src = meta.getFields();
        String[] names = meta.getFieldNames();
        Field[] fields = new Field[keys.length + aggs.size()];
        for (int i = 0; i < keys.length; i++) {
            fields[i] = new Field(names[kidx[i]], src[kidx[i]].getDataType());
        }
        int[] aidx = new int[aggs.size()];
        DataType[] atype = new DataType[aggs.size()];
        for (int j = 0; j < aggs.size(); j++) {
            Agg a = aggs.get(j);
            aidx[j] = meta.getFieldIndex(a.field);
            DataType t = src[aidx[j]].getDataType();
            if (!a.max) {
                t = DataType.IntegerType.equals(t) || DataType.LongType.equals(t) ? DataType.LongType
                        : DataType.DoubleType.equals(t) ? DataType.DoubleType : DataType.BigDecimalType;
            }
            atype[j] = t;
            fields[keys.length + j] = new Field(a.alias, t);
        }
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> g : groups(keys)) {
            Object[] o = new Object[fields.length];
            for (int i = 0; i < keys.length; i++) {
                o[i] = g.get(0)[kidx[i]];
            }
            for (int j = 0; j < aggs.size(); j++) {
                Object acc = null;
                for (Object[] r : g) {
                    Object v = r[aidx[j]];
                    if (v == null) {
                        continue;
                    }
                    if (aggs.get(j).max) {
                        acc = acc == null || Values.compare(v, acc) > 0 ? v : acc;
                    } else {
                        BigDecimal d = Values.toBigDecimal(v);
                        acc = acc == null ? d : ((BigDecimal) acc).add(d);
                    }
                }
                o[keys.length + j] = Values.coerce(acc, atype[j]);
            }
            out.add(o);
        }
        return new Table(new RowMeta(fields), out);
    }

    /**
     * Join. {@code on}: pairs {left field, right field}; null keys never match. Columns: {@code leftItems} over the
     * left rows and {@code rightItems} over the right rows (null values for an unmatched left row); or, when
     * {@code leftItems} is given and {@code rightItems} is null, one list over both sides where each name is looked up
     * on the left first; with no select at all, every left column then every right column.
     */
    public static Table join(Table left, Table right, boolean leftOuter, List<String[]> on, String[] leftItems,
                             String[] rightItems) {
        int[] li = new int[on.size()];
        int[] ri = new int[on.size()];
        for (int i = 0; i < on.size(); i++) {
            li[i] = left.meta.getFieldIndex(on.get(i)[0]);
            ri[i] = right.meta.getFieldIndex(on.get(i)[1]);
        }
        Map<List<Object>, List<Object[]>> index = new HashMap<>();
        for (Object[] r : right.rows) {
            List<Object> k = keyOf(r, ri);
            if (!k.contains(null)) {
                index.computeIfAbsent(k, x -> new ArrayList<>()).add(r);
            }
        }
        int ln = left.meta.getFieldCount();
        int rn = right.meta.getFieldCount();
        Field[] combined = Arrays.copyOf(left.meta.getFields(), ln + rn);
        System.arraycopy(right.meta.getFields(), 0, combined, ln, rn);
        List<Object[]> joined = new ArrayList<>();
        for (Object[] l : left.rows) {
            List<Object> k = keyOf(l, li);
            List<Object[]> matches = k.contains(null) ? null : index.get(k);
            if (matches == null || matches.isEmpty()) {
                if (leftOuter) {
                    joined.add(Arrays.copyOf(l, ln + rn));
                }
                continue;
            }
            for (Object[] r : matches) {
                Object[] o = Arrays.copyOf(l, ln + rn);
                System.arraycopy(r, 0, o, ln, rn);
                joined.add(o);
            }
        }
        Table all = new Table(new RowMeta(combined), joined);
        if (leftItems == null && rightItems == null) {
            return all;
        }
        if (rightItems == null) {
            return all.select(leftItems);
        }
        // two lists: left items see only the left columns, right items only the right columns
        Table lt = new Table(left.meta, sides(joined, 0, ln)).select(leftItems);
        Table rt = new Table(right.meta, sides(joined, ln, rn)).select(rightItems);
        Field[] fields = Arrays.copyOf(lt.meta.getFields(), leftItems.length + rightItems.length);
        System.arraycopy(rt.meta.getFields(), 0, fields, leftItems.length, rightItems.length);
        List<Object[]> out = new ArrayList<>(joined.size());
        for (int i = 0; i < joined.size(); i++) {
            Object[] o = Arrays.copyOf(lt.rows.get(i), fields.length);
            System.arraycopy(rt.rows.get(i), 0, o, leftItems.length, rightItems.length);
            out.add(o);
        }
        return new Table(new RowMeta(fields), out);
    }

    private static List<Object[]> sides(List<Object[]> joined, int from, int count) {
        List<Object[]> out = new ArrayList<>(joined.size());
        for (Object[] r : joined) {
            out.add(Arrays.copyOfRange(r, from, from + count));
        }
        return out;
    }
}
