// Stand-in for Cosmic's kd.bos.form.control.FilterGrid: the common-filter grid; its columns are maps holding "fieldName".
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilterGrid extends Control {
    private List<Map<String, Object>> filterColumns;

    public FilterGrid(String key, List<Map<String, Object>> filterColumns) {
        super(key);
        this.filterColumns = filterColumns;
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns == null ? new ArrayList<Map<String, Object>>() : filterColumns;
    }
}
