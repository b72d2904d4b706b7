// Stand-in for Cosmic's kd.bplat.scmc.report.core.ReportDataHandle: runs one supply-chain ("big table") report query:
// reads its ReportConf, queries and unites the source blocks, and drives the handle's hooks and transforms.
package kd.bplat.scmc.report.core;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import com.fasterxml.jackson.databind.ObjectMapper;

import host.DataStore;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;

/**
 * The report configuration is the classpath resource {@code reportconf/<formId>.json}:
 * <pre>
 * {"handle": "&lt;IReportDataHandle class&gt;",
 *  "columns": [{"col": "&lt;name&gt;", "kind": "key|qty", "caption": "...", "fieldType": "..."}, ...],
 *  "blocks": [{"entity": "&lt;entity&gt;", "fields": {"&lt;col&gt;": "&lt;path&gt;" | constant, ...},
 *              "filter": [["&lt;path&gt;", "&lt;cp&gt;", value], ...]}, ...]}
 * </pre>
 * See {@link #run} for what happens with it.
 */
public class ReportDataHandle {
    private static final long COMMIT_MINUTES = 60;

    /** The rows and the grid columns of one query. */
    public static class Result {
        public final DataSet data;
        public final List<AbstractReportColumn> columns;

        public Result(DataSet data, List<AbstractReportColumn> columns) {
            this.data = data;
            this.columns = columns;
        }
    }

    /** The configuration of the report (classpath reportconf/&lt;formId&gt;.json); null when there is none. */
    public static ReportConf loadReportConf(String formId) {
        String name = "reportconf/" + formId + ".json";
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        InputStream in = cl == null ? null : cl.getResourceAsStream(name);
        if (in == null) {
            in = ReportDataHandle.class.getClassLoader().getResourceAsStream(name);
        }
        if (in == null) {
            return null;
        }
        try (InputStream is = in) {
            return ReportConf.parse(formId, new ObjectMapper().readTree(is));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + name + ": " + e.getMessage(), e);
        }
    }

    /**
     * Runs one query of the report.
     *
     * @param showKeyCols the form's comma string of shown key columns, or null (then every key column of the conf)
     * @param showQtyCols the form's comma string of shown qty columns, or null (then every qty column of the conf)
     */
    public static Result run(String formId, ReportQueryParam param, String showKeyCols, String showQtyCols) {
        ReportConf conf = loadReportConf(formId);
        if (conf == null) {
            throw new IllegalStateException("no report configuration reportconf/" + formId + ".json on the classpath");
        }
        IReportDataHandle handle = newHandle(conf);
        ReportDataCtx ctx = new ReportDataCtx(param, conf, showCols(conf, showKeyCols, true),
                showCols(conf, showQtyCols, false));

        handle.setupCtx(ctx);
        List<SrcBlockConf> blocks = new ArrayList<>();
        for (SrcBlockConf b : conf.getBlocks()) {
            blocks.add(b.copy());
        }
        handle.modifyBlocks(blocks, ctx);

        JobSession job = ctx.getCurrentJob();
        DataSetX data = job.fromInput(new DataSetInput(queryBlocks(conf, blocks, ctx)));

        List<IDataXTransform> xTrans = new ArrayList<>();
        handle.transFormAfterUnion(xTrans, ctx);
        data = runX(xTrans, data);

        handle.beforeGroupData(ctx);
        if (ctx.getGroupPlans() != null) {
            data = group(data, ctx);
        }

        xTrans = new ArrayList<>();
        handle.transFormAfterGroup(xTrans, ctx);
        data = runX(xTrans, data);

        xTrans = new ArrayList<>();
        handle.transFormAfterAddSumRow(xTrans, ctx);
        data = runX(xTrans, data);

        DataSetOutput output = new DataSetOutput(data.getRowMeta());
        data.output(output);
        job.commit(COMMIT_MINUTES, TimeUnit.MINUTES);
        DataSet result = job.readDataSet(output.getId());

        List<IDataTransform> trans = new ArrayList<>();
        handle.transformResult(trans, ctx);
        for (IDataTransform t : trans) {
            result = t.doTransform(result);
        }

        List<AbstractReportColumn> cols = buildColumns(conf, ctx, result.getRowMeta());
        List<AbstractReportColumn> shown = handle.buildShowColumn(cols, ctx);
        return new Result(result, shown == null ? cols : shown);
    }

    private static IReportDataHandle newHandle(ReportConf conf) {
        String name = conf.getHandle();
        if (name == null || name.isEmpty()) {
            throw new IllegalStateException("reportconf " + conf.getFormId() + " names no \"handle\"");
        }
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            Class<?> c = Class.forName(name, true, cl == null ? ReportDataHandle.class.getClassLoader() : cl);
            return (IReportDataHandle) c.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("reportconf " + conf.getFormId() + ": cannot create handle " + name
                    + ": " + e, e);
        }
    }

    /** The shown columns: those of the comma string (null: every column of that kind), in big-table order. */
    private static Set<String> showCols(ReportConf conf, String commaCols, boolean key) {
        Set<String> set = new LinkedHashSet<>();
        if (commaCols == null) {
            for (BigTableColConf c : conf.getBigTableColConf()) {
                if (key ? c.isKey() : c.isQty()) {
                    set.add(c.getCol());
                }
            }
            return set;
        }
        List<String> chosen = new ArrayList<>();
        for (String s : commaCols.split(",")) {
            if (!s.trim().isEmpty()) {
                chosen.add(s.trim());
            }
        }
        for (BigTableColConf c : conf.getBigTableColConf()) {
            if (chosen.remove(c.getCol())) {
                set.add(c.getCol());
            }
        }
        set.addAll(chosen); // names outside the big table: kept, after the others
        return set;
    }

    private static DataSetX runX(List<IDataXTransform> trans, DataSetX data) {
        for (IDataXTransform t : trans) {
            data = t.doTransform(data);
        }
        return data;
    }

    // ---------------------------------------------------------------- blocks

    /** Queries every block and unites them into one data set with the big-table columns in configured order. */
    private static DataSet queryBlocks(ReportConf conf, List<SrcBlockConf> blocks, ReportDataCtx ctx) {
        List<BigTableColConf> cols = conf.getBigTableColConf();
        List<List<Object[]>> blockRows = new ArrayList<>();
        for (SrcBlockConf block : blocks) {
            blockRows.add(queryBlock(conf, block, ctx));
        }
        Field[] fields = new Field[cols.size()];
        List<Object[]> all = new ArrayList<>();
        for (int i = 0; i < fields.length; i++) {
            DataType type = columnType(cols.get(i), blockRows, i);
            fields[i] = new Field(cols.get(i).getCol(), type);
            for (List<Object[]> rows : blockRows) {
                for (Object[] r : rows) {
                    r[i] = convert(r[i], type);
                }
            }
        }
        for (List<Object[]> rows : blockRows) {
            all.addAll(rows);
        }
        ctx.logInfo("united " + blocks.size() + " block(s): " + all.size() + " row(s)");
        return Algo.create("scmc." + conf.getFormId()).createDataSet(all.iterator(), new RowMeta(fields));
    }

    /** The rows of one block: one value per big-table column (null where the block does not map it). */
    private static List<Object[]> queryBlock(ReportConf conf, SrcBlockConf block, ReportDataCtx ctx) {
        List<BigTableColConf> cols = conf.getBigTableColConf();
        Map<String, String> paths = new LinkedHashMap<>(); // column -> path, for the columns read from the entity
        Map<String, Object> constants = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : block.getFields().entrySet()) {
            if (block.isConstant(e.getKey())) {
                constants.put(e.getKey(), block.getConstant(e.getKey()));
            } else {
                paths.put(e.getKey(), ((String) e.getValue()).trim());
            }
        }

        List<QFilter> filters = new ArrayList<>();
        List<QFilter> constantFilters = new ArrayList<>();
        // the fixed filters and the common filter's conditions, each on the block's path of its column
        List<QFilter> fixedFs = new ArrayList<>(ctx.getQueryParam().getFilter().getCommFilter());
        if (ctx.getFixedFs() != null) {
            fixedFs.addAll(ctx.getFixedFs());
        }
        for (QFilter f : fixedFs) {
            if (f == null) {
                continue;
            }
            QFilter t = translate(f, paths);
            if (t != null) {
                filters.add(t);
            } else if (onlyOn(f, constants)) {
                constantFilters.add(f);
            }
        }
        filters.addAll(block.getFilters());
        List<Object[]> out = new ArrayList<>();
        if (!constantFilters.isEmpty()) {
            DynamicObject constRow = new DynamicObject(block.getEntity());
            for (Map.Entry<String, Object> e : constants.entrySet()) {
                constRow.set(e.getKey(), e.getValue());
            }
            if (!DataStore.passes(constantFilters.toArray(new QFilter[0]), constRow)) {
                return out; // a fixed filter on a constant column excludes the whole block
            }
        }

        StringBuilder select = new StringBuilder();
        List<String> aliases = new ArrayList<>();
        for (Map.Entry<String, String> e : paths.entrySet()) {
            String alias = "c" + aliases.size() + "_" + e.getKey();
            aliases.add(alias);
            select.append(select.length() == 0 ? "" : ",").append(e.getValue()).append(' ').append(alias);
        }
        if (aliases.isEmpty()) {
            select.append("id c_id"); // constants only: one row per entity row
        }
        DataSet ds = QueryServiceHelper.queryDataSet("scmc." + conf.getFormId() + "." + block.getEntity(),
                block.getEntity(), select.toString(), filters.toArray(new QFilter[0]), null);

        int[] colOfAlias = new int[aliases.size()];
        List<String> pathCols = new ArrayList<>(paths.keySet());
        for (int a = 0; a < aliases.size(); a++) {
            colOfAlias[a] = indexOf(cols, pathCols.get(a));
        }
        int[] colOfConst = new int[constants.size()];
        Object[] constValues = constants.values().toArray();
        List<String> constCols = new ArrayList<>(constants.keySet());
        for (int k = 0; k < colOfConst.length; k++) {
            colOfConst[k] = indexOf(cols, constCols.get(k));
        }
        int[] fieldOfAlias = new int[aliases.size()];
        for (int a = 0; a < aliases.size(); a++) {
            fieldOfAlias[a] = ds.getRowMeta().getFieldIndex(aliases.get(a));
        }
        for (Row row : ds) {
            Object[] values = new Object[cols.size()];
            for (int k = 0; k < colOfConst.length; k++) {
                if (colOfConst[k] >= 0) {
                    values[colOfConst[k]] = constValues[k];
                }
            }
            for (int a = 0; a < aliases.size(); a++) {
                if (colOfAlias[a] >= 0) {
                    values[colOfAlias[a]] = row.get(fieldOfAlias[a]);
                }
            }
            out.add(values);
        }
        return out;
    }

    private static int indexOf(List<BigTableColConf> cols, String col) {
        for (int i = 0; i < cols.size(); i++) {
            if (cols.get(i).getCol().equalsIgnoreCase(col)) {
                return i;
            }
        }
        return -1; // a block field that is no big-table column: read but not kept
    }

    /**
     * The filter (with its and/or chain) on entity paths: each property that is a column, or starts with "column.",
     * gets the block's path of that column. Null when any property is not a column the block reads from its entity.
     */
    static QFilter translate(QFilter f, Map<String, String> paths) {
        String path = translatePath(f.getProperty(), paths);
        if (path == null) {
            return null;
        }
        QFilter out = new QFilter(path, f.getCP(), f.getValue());
        for (Object[] nest : f.getNests()) {
            QFilter t = translate((QFilter) nest[1], paths);
            if (t == null) {
                return null;
            }
            if ("or".equals(nest[0])) {
                out.or(t);
            } else {
                out.and(t);
            }
        }
        return out;
    }

    private static String translatePath(String property, Map<String, String> paths) {
        if (property == null) {
            return null;
        }
        String p = property.trim();
        String best = null;
        for (String col : paths.keySet()) {
            if (col.equalsIgnoreCase(p)) {
                return paths.get(col);
            }
            if (p.length() > col.length() + 1 && p.regionMatches(true, 0, col + ".", 0, col.length() + 1)
                    && (best == null || col.length() > best.length())) {
                best = col;
            }
        }
        return best == null ? null : paths.get(best) + p.substring(best.length());
    }

    /** Whether every property of the filter (and its chain) is exactly one of the constant columns. */
    private static boolean onlyOn(QFilter f, Map<String, Object> constants) {
        if (f.getProperty() == null || !constants.containsKey(f.getProperty().trim())) {
            return false;
        }
        for (Object[] nest : f.getNests()) {
            if (!onlyOn((QFilter) nest[1], constants)) {
                return false;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- column types

    /**
     * The type of a big-table column: from its fieldType (qty/amount/price/decimal -> BigDecimal, integer -> Integer,
     * long/basedata/id -> Long, boolean/checkbox -> Boolean, date/datetime -> Date, text/string/combo -> String);
     * otherwise BigDecimal for a qty column, else the type of the values the blocks read, else String.
     */
    static DataType columnType(BigTableColConf col, List<List<Object[]>> blockRows, int index) {
        String ft = col.getFieldType() == null ? "" : col.getFieldType().trim().toLowerCase(Locale.ROOT);
        switch (ft) {
            case "qty":
            case "amount":
            case "price":
            case "decimal":
            case "bigdecimal":
                return DataType.BigDecimalType;
            case "integer":
            case "int":
                return DataType.IntegerType;
            case "long":
            case "basedata":
            case "id":
                return DataType.LongType;
            case "boolean":
            case "checkbox":
                return DataType.BooleanType;
            case "date":
            case "datetime":
                return DataType.DateType;
            case "text":
            case "string":
            case "combo":
                return DataType.StringType;
            default:
                break;
        }
        if (col.isQty()) {
            return DataType.BigDecimalType;
        }
        DataType found = null;
        for (List<Object[]> rows : blockRows) {
            for (Object[] r : rows) {
                Object v = r[index];
                DataType t = v instanceof BigDecimal || v instanceof Double || v instanceof Float
                        ? DataType.BigDecimalType
                        : v instanceof Number ? DataType.LongType
                        : v instanceof Boolean ? DataType.BooleanType
                        : v instanceof Date ? DataType.DateType
                        : v == null ? null : DataType.StringType;
                if (t == null) {
                    continue;
                }
                if (found == null || t == DataType.BigDecimalType && found == DataType.LongType) {
                    found = t;
                }
            }
        }
        return found == null ? DataType.StringType : found;
    }

    /** The value as the column type (null stays null; a value that does not convert is kept as it is). */
    static Object convert(Object v, DataType type) {
        if (v == null) {
            return null;
        }
        try {
            if (DataType.BigDecimalType.equals(type)) {
                if (v instanceof BigDecimal) {
                    return v;
                }
                if (v instanceof Number || v instanceof String) {
                    String s = v.toString().trim();
                    return s.isEmpty() ? null : new BigDecimal(s);
                }
                if (v instanceof Boolean) {
                    return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
                }
            } else if (DataType.LongType.equals(type)) {
                if (v instanceof Long) {
                    return v;
                }
                if (v instanceof Number) {
                    return ((Number) v).longValue();
                }
                if (v instanceof String) {
                    String s = ((String) v).trim();
                    return s.isEmpty() ? null : Long.valueOf(new BigDecimal(s).longValueExact());
                }
            } else if (DataType.IntegerType.equals(type)) {
                if (v instanceof Integer) {
                    return v;
                }
                if (v instanceof Number) {
                    return ((Number) v).intValue();
                }
                if (v instanceof String) {
                    String s = ((String) v).trim();
                    return s.isEmpty() ? null : Integer.valueOf(new BigDecimal(s).intValueExact());
                }
                if (v instanceof Boolean) {
                    return (Boolean) v ? 1 : 0;
                }
            } else if (DataType.BooleanType.equals(type)) {
                if (v instanceof Boolean) {
                    return v;
                }
                if (v instanceof Number) {
                    return ((Number) v).doubleValue() != 0;
                }
                String s = v.toString().trim();
                return "true".equalsIgnoreCase(s) || "1".equals(s);
            } else if (DataType.DateType.equals(type)) {
                if (v instanceof Date) {
                    return v;
                }
                if (v instanceof String && !((String) v).trim().isEmpty()) {
                    return DataStore.parseDate(((String) v).trim());
                }
            } else if (DataType.StringType.equals(type)) {
                if (v instanceof BigDecimal) {
                    return ((BigDecimal) v).toPlainString();
                }
                return v.toString();
            }
        } catch (RuntimeException e) {
            return v;
        }
        return v;
    }

    // ---------------------------------------------------------------- grouping and columns

    /** Groups by the shown key columns present in the data, summing the shown qty columns present in it. */
    private static DataSetX group(DataSetX data, ReportDataCtx ctx) {
        RowMeta meta = data.getRowMeta();
        List<String> keys = present(ctx.getShowKeyCols(), meta);
        List<String> qtys = present(ctx.getShowQtyCols(), meta);
        qtys.removeAll(keys);
        if (qtys.isEmpty()) {
            if (keys.isEmpty()) {
                return data;
            }
            String[] k = keys.toArray(new String[0]);
            return data.select(k).distinct(k);
        }
        DataSetX grouped = data.groupBy(keys.toArray(new String[0])).sum(qtys.get(0));
        for (int i = 1; i < qtys.size(); i++) {
            grouped = grouped.sum(qtys.get(i));
        }
        return grouped;
    }

    private static List<String> present(Set<String> cols, RowMeta meta) {
        List<String> list = new ArrayList<>();
        for (String c : cols) {
            if (meta.getFieldIndex(c, false) >= 0 && !list.contains(c)) {
                list.add(c);
            }
        }
        return list;
    }

    /** One ReportColumn per shown key column, then per shown qty column, in big-table order, present in the data. */
    private static List<AbstractReportColumn> buildColumns(ReportConf conf, ReportDataCtx ctx, RowMeta meta) {
        List<AbstractReportColumn> cols = new ArrayList<>();
        for (int pass = 0; pass < 2; pass++) {
            Set<String> shown = pass == 0 ? ctx.getShowKeyCols() : ctx.getShowQtyCols();
            for (BigTableColConf c : conf.getBigTableColConf()) {
                if (!containsIgnoreCase(shown, c.getCol()) || meta.getFieldIndex(c.getCol(), false) < 0
                        || pass == 1 && containsIgnoreCase(ctx.getShowKeyCols(), c.getCol())) {
                    continue;
                }
                ReportColumn col = new ReportColumn();
                col.setFieldKey(c.getCol());
                col.setCaption(new LocaleString(c.getCaption()));
                col.setFieldType(c.getFieldType() != null ? c.getFieldType() : c.isQty() ? "decimal" : "text");
                cols.add(col);
            }
        }
        return cols;
    }

    private static boolean containsIgnoreCase(Set<String> set, String name) {
        if (set.contains(name)) {
            return true;
        }
        for (String s : set) {
            if (s.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}
