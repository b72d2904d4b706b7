// Stand-in for Cosmic's kd.bplat.scmc.report.conf.SrcBlockConf: one source block of a supply-chain report: an entity and
// where in it each big-table column is read, plus the block's own filters.
package kd.bplat.scmc.report.conf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class SrcBlockConf {
    private String entity;
    /** Big-table column -> path in the entity (a String), or a constant (see isConstant). */
    private final Map<String, Object> fields = new LinkedHashMap<>();
    private final List<QFilter> filters = new ArrayList<>();

    public SrcBlockConf(String entity) {
        this.entity = entity;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    /** The live map column -> path (String) or constant value; edit it in modifyBlocks to change what is read. */
    public Map<String, Object> getFields() {
        return fields;
    }

    /** The block's own filters on entity paths (live list). */
    public List<QFilter> getFilters() {
        return filters;
    }

    /** Whether the column is filled by a constant: a non-String value, or a String in single quotes. */
    public boolean isConstant(String col) {
        Object v = fields.get(col);
        return fields.containsKey(col) && (!(v instanceof String) || ((String) v).startsWith("'"));
    }

    /** The constant of a constant column (quotes removed), else null. */
    public Object getConstant(String col) {
        if (!isConstant(col)) {
            return null;
        }
        Object v = fields.get(col);
        if (v instanceof String) {
            String s = (String) v;
            return s.length() >= 2 && s.endsWith("'") ? s.substring(1, s.length() - 1) : s.substring(1);
        }
        return v;
    }

    /** A copy whose map and filter list may be changed without touching this one. */
    public SrcBlockConf copy() {
        SrcBlockConf c = new SrcBlockConf(entity);
        c.fields.putAll(fields);
        c.filters.addAll(filters);
        return c;
    }

    @Override
    public String toString() {
        return entity + fields;
    }
}
