// Stand-in for Cosmic's kd.bplat.scmc.report.conf.ReportConf: the configuration of a supply-chain report, read from
// the classpath resource reportconf/<formId>.json (see ReportDataHandle.loadReportConf for the format).
package kd.bplat.scmc.report.conf;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.orm.query.QFilter;

public class ReportConf {
    private final String formId;
    private final String handle;
    private final List<BigTableColConf> columns = new ArrayList<>();
    private final List<SrcBlockConf> blocks = new ArrayList<>();

    public ReportConf(String formId, String handle) {
        this.formId = formId;
        this.handle = handle;
    }

    /**
     * Reads {"handle": class, "columns": [{"col", "kind", "caption", "fieldType"}], "blocks": [{"entity", "fields":
     * {col: path | constant}, "filter": [[path, cp, value], ...]}]}.
     */
    public static ReportConf parse(String formId, JsonNode root) {
        ReportConf conf = new ReportConf(formId, text(root, "handle"));
        for (JsonNode c : iterable(root.get("columns"))) {
            String col = text(c, "col");
            if (col == null || col.isEmpty()) {
                throw new IllegalArgumentException("reportconf " + formId + ": a column without \"col\"");
            }
            String kind = text(c, "kind");
            if (kind != null && !BigTableColConf.KIND_KEY.equals(kind) && !BigTableColConf.KIND_QTY.equals(kind)) {
                throw new IllegalArgumentException("reportconf " + formId + ": column " + col + " kind " + kind);
            }
            conf.columns.add(new BigTableColConf(col, kind, text(c, "caption"), text(c, "fieldType")));
        }
        for (JsonNode b : iterable(root.get("blocks"))) {
            SrcBlockConf block = new SrcBlockConf(text(b, "entity"));
            JsonNode fields = b.get("fields");
            if (fields != null) {
                Iterator<Map.Entry<String, JsonNode>> it = fields.fields();
                while (it.hasNext()) {
                    Map.Entry<String, JsonNode> e = it.next();
                    block.getFields().put(e.getKey(), value(e.getValue()));
                }
            }
            for (JsonNode f : iterable(b.get("filter"))) {
                if (!f.isArray() || f.size() < 2) {
                    throw new IllegalArgumentException("reportconf " + formId + ": block filter " + f);
                }
                block.getFilters().add(new QFilter(f.get(0).asText(), f.get(1).asText(), value(f.get(2))));
            }
            conf.blocks.add(block);
        }
        return conf;
    }

    private static Iterable<JsonNode> iterable(JsonNode node) {
        return node == null || node.isNull() ? new ArrayList<JsonNode>() : node;
    }

    private static String text(JsonNode node, String key) {
        JsonNode v = node.get(key);
        return v == null || v.isNull() ? null : v.asText();
    }

    /** A JSON value as Java: null, Boolean, Long (whole number), BigDecimal, String, or a List of these. */
    static Object value(JsonNode v) {
        if (v == null || v.isNull()) {
            return null;
        }
        if (v.isBoolean()) {
            return v.booleanValue();
        }
        if (v.isIntegralNumber()) {
            return v.longValue();
        }
        if (v.isNumber()) {
            return new BigDecimal(v.asText());
        }
        if (v.isArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonNode n : v) {
                list.add(value(n));
            }
            return list;
        }
        return v.asText();
    }

    public String getFormId() {
        return formId;
    }

    /** The IReportDataHandle class name. */
    public String getHandle() {
        return handle;
    }

    /** The big-table columns, in configured order. */
    public List<BigTableColConf> getBigTableColConf() {
        return columns;
    }

    /** The column of that name, or null. */
    public BigTableColConf getCol(String col) {
        for (BigTableColConf c : columns) {
            if (c.getCol().equalsIgnoreCase(col)) {
                return c;
            }
        }
        return null;
    }

    /** The source blocks as configured (ReportDataHandle.run hands copies to the handle). */
    public List<SrcBlockConf> getBlocks() {
        return blocks;
    }
}
