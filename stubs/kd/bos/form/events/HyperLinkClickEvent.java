// Stand-in for Cosmic's kd.bos.form.events.HyperLinkClickEvent: a click on a hyperlink cell of a report row.
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String fieldName;
    private final int rowIndex;
    private final Object rowData;

    public HyperLinkClickEvent(Object source, String fieldName, int rowIndex, Object rowData) {
        super(source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
        this.rowData = rowData;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    /** The clicked row (a DynamicObject with the row's values by field name). */
    public Object getRowData() {
        return rowData;
    }
}
