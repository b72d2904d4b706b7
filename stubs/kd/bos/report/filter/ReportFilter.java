// Stand-in for Cosmic's kd.bos.report.filter.ReportFilter: a report form's filter panel (control "reportfilterap").
package kd.bos.report.filter;

import kd.bos.form.control.Control;

public class ReportFilter extends Control {
    private final Runnable search;

    public ReportFilter(String key, Runnable search) {
        super(key);
        this.search = search;
    }

    /** Runs the report's query, as the panel's search button does. */
    public void search() {
        search.run();
    }
}
