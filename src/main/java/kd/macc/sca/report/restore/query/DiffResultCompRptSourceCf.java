/*
 * Configures a cost-difference completion report on the report framework's data-handle hooks, and
 * lays out its display columns. setupCtx runs first: it reads the query parameter into the
 * reportParam field, adds fixed query filters and sets up dimension columns. The later hooks pass
 * that same parameter object to the final-row, group-row and sum-row transforms. getFixedFilter
 * replaces the selected cost objects with their main cost objects, so the completion query built
 * later in transFormAfterGroup sees the replaced ids. buildShowColumn drops columns for unselected
 * difference types and nests the rest under five stage groups by field-key prefix.
 */
package kd.macc.sca.report.restore.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IFilter;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.report.restore.handle.DiffResultCompRptHandleFinalRow;
import kd.macc.sca.report.restore.handle.DiffResultCompRptHandleGroupRow;
import kd.macc.sca.report.restore.handle.DiffResultCompRptHandleSumRow;
import kd.macc.sca.report.restore.model.DiffResultCompParam;
import kd.macc.sca.report.restore.model.PurDiffAllocRptConstant;

public class DiffResultCompRptSourceCf implements IReportDataHandle {
    private final Log logger = LogFactory.getLog(DiffResultCompRptSourceCf.class);
    /**
     * Set in setupCtx and read by every later hook, so those hooks need setupCtx to have run first
     * on the same instance.
     */
    private DiffResultCompParam reportParam;
    /**
     * Dimensions that get a companion "<field>num" show column, but only when the field is already
     * shown at the time the loop in dealDimension runs.
     */
    public static final List<String> ADD_NUM_FIELDS = Arrays.asList("costcenter", "costobject", "product", "element", "subelement", "material", "materialgroup");
    @Override
    public void setupCtx(ReportDataCtx ctx) {
        logger.info("开始设置上下文");
        // The parameter is looked up under the class name of DiffResultCompParam, so it must have
        // been stored under that key.
        reportParam = (DiffResultCompParam) ctx.getParam(DiffResultCompParam.class.getName());
        //不显示区块
        ctx.setShowBlockEntity(false);
        //添加dapp查询的固定过滤
        List<QFilter> fixedFs = ctx.getFixedFs();
        // Appends to an existing fixed-filter list instead of replacing it, so earlier filters
        // stay and the list is only created when absent.
        if (fixedFs == null) {
            ctx.setFixedFs(getFixedFilter());
        } else {
            fixedFs.addAll(getFixedFilter());
        }
        // Runs after getFixedFilter, which has already built its filters from reportParam,
        // including the replaced cost-object ids.
        dealDimension(ctx, reportParam);
    }

    private void dealDimension(ReportDataCtx ctx, DiffResultCompParam reportParam) {
        //默认查询全部大表维度列
        List<String> allkeyCols = filterBigtableCols(ctx.getReportConf(), null);
        reportParam.setAllKeyCols(allkeyCols);
        //从要素、子要素维度起的列均作为明细列
        boolean isNeedJd = false;
        //明细列中有显示的维度时显示明细
        for (String col : allkeyCols) {
            if ("element".equals(col) || "subelement".equals(col) || "elementnum".equals(col)) {
                isNeedJd = true;
            }
            if (isNeedJd) {
                // Detail rows are shown if at least one detail column is among the shown key
                // columns.
                if (ctx.getShowKeyCols().contains(col)) {
                    reportParam.setShowDetail(true);
                }
                reportParam.getDetailCols().add(col);
            }
        }
        //币别始终添加
        ctx.getShowKeyCols().add("currency");
        // Runs before material, product and costobject may be added below, so a dimension added
        // later gets no "num" companion unless it was already shown.
        for (String field : ADD_NUM_FIELDS) {
            if (ctx.getShowKeyCols().contains(field)) {
                ctx.getShowKeyCols().add(field + "num");
            }
        }
        //启用存货维度，同时添加计量单位维度
        if (ctx.getShowKeyCols().contains("material")) {
            ctx.getShowKeyCols().add("unit");
        }
        //启用存货分组维度，同时添加存货和产品维度，新增的维度需清空
        if (ctx.getShowKeyCols().contains("materialgroup")) {
            // The add result decides the rest. Product is added and both fields are marked for
            // clearing only when material was reported as newly added, not when it was already
            // shown.
            if (ctx.getShowKeyCols().add("material")) {
                ctx.getShowKeyCols().add("product");
                reportParam.getNeedClearFields().add("material");
                reportParam.getNeedClearFields().add("product");
            }
        }
        //成本对象维度始终添加，新增时需清空
        if (ctx.getShowKeyCols().add("costobject")) {
            reportParam.getNeedClearFields().add("costobject");
        }
        //期间维度始终添加，新增时需清空
        if (ctx.getShowKeyCols().add("period")) {
            reportParam.getNeedClearFields().add("period");
        }
        //未分摊差异标识始终添加，新增时需清空
        if (ctx.getShowKeyCols().add("isunallocdiff")) {
            reportParam.getNeedClearFields().add("isunallocdiff");
        }
        //是否显示差异未分摊
        if (!reportParam.isDisplayUnallocDiff()){
            if (ctx.getShowKeyCols().add("producttype")) {
                reportParam.getNeedClearFields().add("producttype");
            }
        }

    }

    /**
     * 过滤中部大表字段
     */
    public static List<String> filterBigtableCols(ReportConf conf, IFilter<BigTableColConf> filter) {
        // With a null filter every configured column is kept, in config order. Otherwise only
        // columns the filter accepts are kept.
        List<BigTableColConf> bigTableColConf = conf.getBigTableColConf();
        List<String> fsCol = new ArrayList<>(10);
        for (BigTableColConf colConf : bigTableColConf) {
            if (filter == null) {
                fsCol.add(colConf.getCol());
            } else {
                if (filter.filter(colConf)) {
                    fsCol.add(colConf.getCol());
                }
            }
        }
        return fsCol;
    }

    /**
     * Left empty, so the source blocks from the report configuration are used unchanged.
     */
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {

    }

    /**
     * 数据块union完成后处理数据
     */
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        logger.info("transFormAfterUnion多个数据块union完成后执行，可在此添加自己实现的IDataXTransform处理数据");
        //监控：处理数据块数据
        ctx.logInfo(ResManager.loadKDString("处理数据块数据", "DiffResultCompRptSourceCf_0", "macc-sca-report"));
        //处理最终行
        transCollector.add(new DiffResultCompRptHandleFinalRow(reportParam, ctx));
    }

    @Override
    public void beforeGroupData(ReportDataCtx ctx) {
        // Runs the default behaviour first, then clears the group plans so none are applied.
        IReportDataHandle.super.beforeGroupData(ctx);
        ctx.setGroupPlans(null);
    }

    @Override
    public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        // 处理分组后的行，附带完工查询数据
        transCollector.add(new DiffResultCompRptHandleGroupRow(reportParam, ctx, getCostobjectCompDs(reportParam)));
    }

    /**
     * 加小计合计行
     */
    public void transFormAfterAddSumRow(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        // 处理合计行
        transCollector.add(new DiffResultCompRptHandleSumRow(reportParam, ctx));
    }


    /**
     * 固定维度过滤
     */
    private List<QFilter> getFixedFilter() {
        // Filters every query here by organisation, cost account and period. Narrower conditions
        // are added only when their selection is not empty.
        List<QFilter> commonFilters = new ArrayList<QFilter>(10);
        //组织、核算体系、期间等固定过滤
        commonFilters.add(new QFilter("org", QCP.in, reportParam.getOrgIds()));
        commonFilters.add(new QFilter("costaccount", QCP.in, reportParam.getCostaccountIds()));
        // Equal start and end periods give one equality filter. Otherwise the range is inclusive
        // at both ends, period >= start and period <= end.
        if (reportParam.getStartperiod().equals(reportParam.getEndperiod())) {
            commonFilters.add(new QFilter("period", QCP.equals, reportParam.getStartperiod()));
        } else {
            commonFilters.add(new QFilter("period", QCP.large_equals, reportParam.getStartperiod()));
            commonFilters.add(new QFilter("period", QCP.less_equals, reportParam.getEndperiod()));
        }
        if (!CadEmptyUtils.isEmpty(reportParam.getCostobjectIds())) {
            // Built from the filters gathered so far, so the main-cost-object lookup uses the same
            // organisation, cost account and period limits.
            Set<Long> objectIds = getDiffCalcResultMainCostObjectId(commonFilters, reportParam.getCostobjectIds());
            // 以查询出的主成本对象替换所选成本对象
            reportParam.getCostobjectIds().clear();
            reportParam.getCostobjectIds().addAll(objectIds);
            commonFilters.add(new QFilter("maincostobject", QCP.in, objectIds));
        }
        if (!CadEmptyUtils.isEmpty(reportParam.getCostcenterIds())) {
            commonFilters.add(new QFilter("costcenter", QCP.in, reportParam.getCostcenterIds()));
        }
        // Only status values "A" and "B" add a filter. Any other value, null included, leaves
        // business status unfiltered.
        if ("A".equals(reportParam.getBizstatus()) || "B".equals(reportParam.getBizstatus())) {
            commonFilters.add(new QFilter("bizstatus", QCP.equals, reportParam.getBizstatus()));
        }
        if (!CadEmptyUtils.isEmpty(reportParam.getProductIds())) {
            commonFilters.add(new QFilter("product", QCP.in, reportParam.getProductIds()));
        }
        if (!CadEmptyUtils.isEmpty(reportParam.getMaterials())) {
            commonFilters.add(new QFilter("material", QCP.in, reportParam.getMaterials()));
        }
        return commonFilters;
    }

    /**
     * 获取主成本对象
     */
    private static Set<Long> getDiffCalcResultMainCostObjectId(List<QFilter> filters, Object costobjectVal) {
        // Copies the filters so the entry conditions added here do not leak into the caller's
        // list.
        List<QFilter> csfilters = new ArrayList<>(filters);
        csfilters.add(new QFilter("entryentity1.relacostobject1", QCP.in, costobjectVal));//关联对象
        csfilters.add(new QFilter("entryentity1.type1", QCP.equals, "5"));
        DataSet ds = QueryServiceHelper.queryDataSet("diffcalcresult", "sca_diffcalcresult", "costobject", csfilters.toArray(new QFilter[0]), null);
        // Grouping on costobject alone makes the rows distinct, so each main cost object appears
        // once. The HashSet would drop duplicates anyway.
        ds = ds.groupBy(new String[]{"costobject"}).finish();
        Set<Long> objectIds = new HashSet<>(16);
        for (Row row : ds) {
            objectIds.add(row.getLong("costobject"));
        }
        // Closes the DataSet after it has been read fully, which frees the query resource.
        ds.close();
        return objectIds;
    }

    /**
     * 获取完工查询的DataSet
     */
    private static DataSet getCostobjectCompDs(DiffResultCompParam reportParam) {
        // Repeats the organisation, cost-account and period filters of getFixedFilter. The
        // cost-object filter here is on the header costobject field, using ids that setupCtx may
        // have replaced with main cost objects.
        List<QFilter> commonFilters = new ArrayList<QFilter>(10);
        commonFilters.add(new QFilter("org", QCP.in, reportParam.getOrgIds()));
        commonFilters.add(new QFilter("costaccount", QCP.in, reportParam.getCostaccountIds()));
        if (reportParam.getStartperiod().equals(reportParam.getEndperiod())) {
            commonFilters.add(new QFilter("period", QCP.equals, reportParam.getStartperiod()));
        } else {
            commonFilters.add(new QFilter("period", QCP.large_equals, reportParam.getStartperiod()));
            commonFilters.add(new QFilter("period", QCP.less_equals, reportParam.getEndperiod()));
        }
        if (!CadEmptyUtils.isEmpty(reportParam.getCostobjectIds())) {
            commonFilters.add(new QFilter("costobject", QCP.in, reportParam.getCostobjectIds()));
        }
        commonFilters.add(new QFilter("entryentity1.type1", QCP.equals, "5"));
        // Aliases the entry quantities to prostartqty, procurrqty, procompqty, proendqty and
        // prototalqty, and the related object to costobject, so the group-row transform can read
        // them by those names. The DataSet is returned open, so the receiver is left to consume
        // it.
        return QueryServiceHelper.queryDataSet("diffcalcresult", "sca_diffcalcresult", "period,entryentity1.relacostobject1 costobject,entryentity1.material1 material,entryentity1.baseunit1 unit,entryentity1.startqty1 prostartqty,entryentity1.currqty1 procurrqty,entryentity1.compqty1 procompqty,entryentity1.endqty1 proendqty,entryentity1.totalqty1 prototalqty", commonFilters.toArray(new QFilter[0]), null);
    }

    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        logger.info("配置列是否显示 ");
        // Five group headers are built up front. Every group is appended at the end even if no
        // column fell into it.
        ReportColumnGroup startdiff = new ReportColumnGroup();
        //期初在产品
        startdiff.setCaption(new LocaleString(ResManager.loadKDString("期初在产品", "DiffResultCompRptSourceCf_1", "macc-sca-report")));
        startdiff.setFieldKey("startdiff");

        ReportColumnGroup currdiff = new ReportColumnGroup();
        //本期投入
        currdiff.setCaption(new LocaleString(ResManager.loadKDString("本期投入", "DiffResultCompRptSourceCf_2", "macc-sca-report")));
        currdiff.setFieldKey("currdiff");

        ReportColumnGroup compdiff = new ReportColumnGroup();
        //本期完工
        compdiff.setCaption(new LocaleString(ResManager.loadKDString("本期完工", "DiffResultCompRptSourceCf_3", "macc-sca-report")));
        compdiff.setFieldKey("compdiff");

        ReportColumnGroup enddiff = new ReportColumnGroup();
        //期末在产
        enddiff.setCaption(new LocaleString(ResManager.loadKDString("期末在产", "DiffResultCompRptSourceCf_4", "macc-sca-report")));
        enddiff.setFieldKey("enddiff");

        ReportColumnGroup totaldiff = new ReportColumnGroup();
        //累计完工
        totaldiff.setCaption(new LocaleString(ResManager.loadKDString("累计完工", "DiffResultCompRptSourceCf_5", "macc-sca-report")));
        totaldiff.setFieldKey("totaldiff");
        for (Iterator<AbstractReportColumn> iterator = cols.iterator(); iterator.hasNext();){
            // Every entry in cols is cast to ReportColumn, so a column group already in the list
            // would fail the cast.
            ReportColumn repCol = (ReportColumn)iterator.next();
            String fieldKey = repCol.getFieldKey();
            // 未选中的差异类型对应的列不显示
            if (!reportParam.getDiffTypes().contains("P") && PurDiffAllocRptConstant.diffTypes_P_Hide.contains(fieldKey)) {
                iterator.remove();
                continue;
            }
            if (!reportParam.getDiffTypes().contains("Q") && PurDiffAllocRptConstant.diffTypes_Q_Hide.contains(fieldKey)) {
                iterator.remove();
                continue;
            }
            if (!reportParam.getDiffTypes().contains("S") && PurDiffAllocRptConstant.diffTypes_S_Hide.contains(fieldKey)) {
                iterator.remove();
                continue;
            }
            if (!reportParam.getDiffTypes().contains("R") && PurDiffAllocRptConstant.diffTypes_R_Hide.contains(fieldKey)) {
                iterator.remove();
                continue;
            }
            if (!reportParam.getDiffTypes().contains("M") && PurDiffAllocRptConstant.diffTypes_M_Hide.contains(fieldKey)) {
                iterator.remove();
                continue;
            }
            if (!reportParam.getDiffTypes().contains("G") && PurDiffAllocRptConstant.diffTypes_G_Hide.contains(fieldKey)) {
                iterator.remove();
                continue;
            }
            if (!reportParam.getDiffTypes().contains("H") && PurDiffAllocRptConstant.diffTypes_H_Hide.contains(fieldKey)) {
                iterator.remove();
                continue;
            }
            if (!reportParam.getDiffTypes().contains("K") && PurDiffAllocRptConstant.diffTypes_K_Hide.contains(fieldKey)) {
                iterator.remove();
                continue;
            }
            if (!reportParam.getDiffTypes().contains("C") && PurDiffAllocRptConstant.diffTypes_C_Hide.contains(fieldKey)) {
                iterator.remove();
                continue;
            }
            if (!reportParam.getDiffTypes().contains("T") && PurDiffAllocRptConstant.diffTypes_T_Hide.contains(fieldKey)) {
                iterator.remove();
                continue;
            }
            if (!reportParam.getDiffTypes().contains("X") && PurDiffAllocRptConstant.diffTypes_X_Hide.contains(fieldKey)) {
                iterator.remove();
                continue;
            }
            if (!reportParam.getDiffTypes().contains("W") && PurDiffAllocRptConstant.diffTypes_W_Hide.contains(fieldKey)) {
                iterator.remove();
                continue;
            }
            if (!reportParam.getDiffTypes().contains("Y") && PurDiffAllocRptConstant.diffTypes_Y_Hide.contains(fieldKey)) {
                iterator.remove();
                continue;
            }


            //币别列隐藏
            if ("currency".equals(fieldKey)) {
                repCol.setHide(true);
            }
            //数量列绑定计量单位
            if (PurDiffAllocRptConstant.qtyField.contains(fieldKey)) {
                // The unit binding applies only when dealDimension added the unit key column,
                // which happens when material is shown.
                if(ctx.getShowKeyCols().contains("unit")){
                    repCol.setMeasureUnitField("unit");
                }
            }
            // Amount columns are tied to the currency column, which dealDimension always adds to
            // the show key columns.
            if ("amount".equals(repCol.getFieldType()) && ctx.getShowKeyCols().contains("currency")) {
                repCol.setCurrencyField("currency");
            }

            // The prefixes do not overlap at the start of a key, so at most one of these blocks
            // moves a column. Moving it takes it out of the flat list and puts it under its stage
            // group, with zero values shown.
            if (fieldKey.startsWith("start")) {
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                startdiff.getChildren().add(repCol);
                iterator.remove();
            }
            // "currency" also begins with "curr", so it is left out here. Without that check the
            // hidden currency column would move into the current-input group.
            if (fieldKey.startsWith("curr")&&!"currency".equals(fieldKey)) {
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                currdiff.getChildren().add(repCol);
                iterator.remove();
            }
            if (fieldKey.startsWith("comp")) {
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                compdiff.getChildren().add(repCol);
                iterator.remove();
            }
            if (fieldKey.startsWith("end")) {
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                enddiff.getChildren().add(repCol);
                iterator.remove();
            }
            if (fieldKey.startsWith("total")) {
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                totaldiff.getChildren().add(repCol);
                iterator.remove();
            }

        }
        // The groups are appended in the order start, current, completed, total, end, so the total
        // group appears before the ending one.
        cols.add(startdiff);
        cols.add(currdiff);
        cols.add(compdiff);
        cols.add(totaldiff);
        cols.add(enddiff);
        return cols;
    }

}
