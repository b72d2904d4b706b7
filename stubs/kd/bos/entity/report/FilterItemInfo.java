// Stand-in for Cosmic's kd.bos.entity.report.FilterItemInfo: one filter field's value in a report query.
package kd.bos.entity.report;

public class FilterItemInfo {
    private final String propName;
    private Object value;
    private final String compareType;

    public FilterItemInfo(String propName, Object value, String compareType) {
        this.propName = propName;
        this.value = value;
        this.compareType = compareType;
    }

    public String getPropName() {
        return propName;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
