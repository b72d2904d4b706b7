// Stand-in for Cosmic's kd.bos.report.ReportShowParameter: the show parameter of a report form, with an optional preset query.
package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {
    private ReportQueryParam queryParam;
    private boolean hasRight;

    public ReportShowParameter() {
    }

    /** The preset query (a drill-down), or null when the report opens empty. */
    public ReportQueryParam getReportQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }
}
