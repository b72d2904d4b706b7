// Stand-in for Cosmic's kd.bos.entity.report.AbstractReportListDataPlugin: the data side of a list report.
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {
    public abstract DataSet query(ReportQueryParam reportQueryParam, Object selectedObj) throws Throwable;
}
