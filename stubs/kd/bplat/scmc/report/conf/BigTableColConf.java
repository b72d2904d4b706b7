// Stand-in for Cosmic's kd.bplat.scmc.report.conf.BigTableColConf: one column of a supply-chain report's big table.
package kd.bplat.scmc.report.conf;

public class BigTableColConf {
    public static final String KIND_KEY = "key";
    public static final String KIND_QTY = "qty";

    private final String col;
    private final String kind;
    private final String caption;
    private final String fieldType;

    public BigTableColConf(String col, String kind, String caption, String fieldType) {
        this.col = col;
        this.kind = kind == null ? KIND_KEY : kind;
        this.caption = caption;
        this.fieldType = fieldType;
    }

    /** The column name (the field name in the report data). */
    public String getCol() {
        return col;
    }

    /** "key" (a dimension: grouped by) or "qty" (a measure: summed). */
    public String getKind() {
        return kind;
    }

    public boolean isKey() {
        return KIND_KEY.equals(kind);
    }

    public boolean isQty() {
        return KIND_QTY.equals(kind);
    }

    /** The column caption; the column name when none is configured. */
    public String getCaption() {
        return caption == null ? col : caption;
    }

    /** The configured field type as written (may be null). */
    public String getFieldType() {
        return fieldType;
    }

    @Override
    public String toString() {
        return col + "(" + kind + (fieldType == null ? "" : ", " + fieldType) + ")";
    }
}
