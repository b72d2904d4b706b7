// Stand-in for Cosmic's kd.bos.report.events.CreateColumnEvent: the report grid's columns, built, before they are shown.
package kd.bos.report.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;

public class CreateColumnEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<AbstractReportColumn> columns;

    public CreateColumnEvent(Object source, List<AbstractReportColumn> columns) {
        super(source);
        this.columns = columns;
    }

    /** The live list of columns (plug-ins hide or change them in place). */
    public List<AbstractReportColumn> getColumns() {
        return columns;
    }
}
