// Stand-in for Cosmic's kd.bplat.scmc.report.core.tpl.IReportDataHandle: the hooks a supply-chain report's handle class
// may implement; ReportDataHandle.run calls them in the order they are declared here.
package kd.bplat.scmc.report.core.tpl;

import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;

public interface IReportDataHandle {

    /** 1. After the context is built: read the query parameter, set fixed filters, change the shown columns. */
    default void setupCtx(ReportDataCtx ctx) {
    }

    /** 2. Before the source blocks are queried: the list may be changed (blocks added, removed or edited). */
    default void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
    }

    /** 3. After the blocks are queried and united: add transforms to run on the united data. */
    default void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
    }

    /** 4. Before the grouping by the shown key columns; {@code ctx.setGroupPlans(null)} skips it. */
    default void beforeGroupData(ReportDataCtx ctx) {
    }

    /** 5. After the grouping: add transforms to run on the grouped data. */
    default void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
    }

    /** 6. After the (absent) framework sum rows: add transforms to run last on the DataSetX. */
    default void transFormAfterAddSumRow(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
    }

    /** 7. On the final DataSet: add transforms to run on it. */
    default void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
    }

    /** 8. The grid columns: one ReportColumn per shown column left in the data; may be changed and returned. */
    default List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        return cols;
    }
}
