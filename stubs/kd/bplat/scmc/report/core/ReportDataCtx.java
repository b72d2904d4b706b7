// Stand-in for Cosmic's kd.bplat.scmc.report.core.ReportDataCtx: the state of one supply-chain report query, shared by
// the handle's hooks and transforms (query parameter, configuration, shown columns, fixed filters, the algox job).
package kd.bplat.scmc.report.core;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algox.JobSession;
import kd.bos.algox.LocalJobSession;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.ReportConf;

public class ReportDataCtx {
    private final ReportQueryParam queryParam;
    private final ReportConf reportConf;
    private final Set<String> showKeyCols;
    private final Set<String> showQtyCols;
    private List<QFilter> fixedFs;
    /** Non-null: the framework groups by the shown key columns; null: no grouping. */
    private List<?> groupPlans = new ArrayList<Object>();
    private boolean showBlockEntity = true;
    private JobSession currentJob;

    public ReportDataCtx(ReportQueryParam queryParam, ReportConf reportConf, Set<String> showKeyCols,
            Set<String> showQtyCols) {
        this.queryParam = queryParam == null ? new ReportQueryParam() : queryParam;
        this.reportConf = reportConf;
        this.showKeyCols = showKeyCols == null ? new LinkedHashSet<String>() : showKeyCols;
        this.showQtyCols = showQtyCols == null ? new LinkedHashSet<String>() : showQtyCols;
    }

    /** The query's custom parameter of that key (what the form plug-in put in getCustomParam()). */
    public Object getParam(String key) {
        return queryParam.getCustomParam().get(key);
    }

    /** The whole custom parameter map (live). */
    public Map<String, Object> getParams() {
        return queryParam.getCustomParam();
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public ReportConf getReportConf() {
        return reportConf;
    }

    /** The shown key (dimension) columns: a live set, in insertion order. */
    public Set<String> getShowKeyCols() {
        return showKeyCols;
    }

    /** The shown qty (measure) columns: a live set, in insertion order. */
    public Set<String> getShowQtyCols() {
        return showQtyCols;
    }

    /** The filters on big-table columns applied to every block; null until set. */
    public List<QFilter> getFixedFs() {
        return fixedFs;
    }

    public void setFixedFs(List<QFilter> fixedFs) {
        this.fixedFs = fixedFs;
    }

    public List<?> getGroupPlans() {
        return groupPlans;
    }

    /** null: the framework does not group the united data. */
    public void setGroupPlans(List<?> groupPlans) {
        this.groupPlans = groupPlans;
    }

    public boolean isShowBlockEntity() {
        return showBlockEntity;
    }

    /** Recorded only: this stand-in never adds a block-entity column. */
    public void setShowBlockEntity(boolean showBlockEntity) {
        this.showBlockEntity = showBlockEntity;
    }

    public void logInfo(String msg) {
        System.err.println("[scmc " + (reportConf == null ? "" : reportConf.getFormId()) + "] " + msg);
    }

    /** The algox job of this query (one per query, created on first use). */
    public JobSession getCurrentJob() {
        if (currentJob == null) {
            currentJob = new LocalJobSession();
        }
        return currentJob;
    }
}
