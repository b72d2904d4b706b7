// Stand-in for Cosmic's kd.bos.entity.report.FilterInfo: the filter form's values handed to a report query.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class FilterInfo {
    private final List<FilterItemInfo> items = new ArrayList<>();
    private final List<QFilter> commFilter = new ArrayList<>();

    public List<FilterItemInfo> getFilterItems() {
        return items;
    }

    /** The common filter grid's conditions, on the report's columns (live). */
    public List<QFilter> getCommFilter() {
        return commFilter;
    }

    public void addFilterItem(String propName, Object value, String compareType) {
        FilterItemInfo old = getFilterItem(propName);
        if (old != null) {
            items.remove(old);
        }
        items.add(new FilterItemInfo(propName, value, compareType));
    }

    public FilterItemInfo getFilterItem(String propName) {
        for (FilterItemInfo item : items) {
            if (item.getPropName().equals(propName)) {
                return item;
            }
        }
        return null;
    }

    private Object value(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getValue();
    }

    public String getString(String propName) {
        Object v = value(propName);
        return v == null ? null : v.toString();
    }

    public boolean getBoolean(String propName) {
        Object v = value(propName);
        return v instanceof Boolean ? (Boolean) v : v != null && "true".equalsIgnoreCase(v.toString());
    }

    public DynamicObject getDynamicObject(String propName) {
        Object v = value(propName);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }
}
