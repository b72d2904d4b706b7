/*
 * Sets up a cost reduction report by storing the report parameter, narrowing the query with fixed
 * filters built from it, and shaping the displayed columns. setupCtx must run before
 * getFixedFilter, transFormAfterGroup and buildShowColumn, because each of them reads the
 * parameter it stores. Before grouping, group plans are cleared. After grouping, a row handle
 * built from the same parameter and context is registered as a transform. Column building hides
 * bookkeeping fields, sets number formatting by field kind, and moves the cost columns under
 * caption groups appended to the end of the column list.
 */
package kd.macc.sca.report.reduction;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CostReductionRptSourceCf implements IReportDataHandle {
    private final Log logger = LogFactory.getLog(CostReductionRptSourceCf.class);
    /**
     * The group lists decide which caption group a column moves into. Inside a group, children
     * keep the order they had in the incoming column list, not the order listed here.
     */
    private static final List<String> CUR_GROUP = Lists.newArrayList(new String[]{"curperqty", "curqty", "curprice", "curunitamt", "curamt"});
    private static final List<String> TRANSIN_GROUP = Lists.newArrayList(new String[]{"transinperqty", "transinqty", "transinprice", "transinunitamt", "transinamt"});
    private static final List<String> PUR_GROUP = Lists.newArrayList(new String[]{"purperqty", "purqty", "purprice", "purunitamt", "puramt"});
    private static final List<String> SUM_GROUP = Lists.newArrayList(new String[]{"sumperqty", "sumqty", "sumprice", "sumunitamt", "sumamt"});
    /**
     * The qty, amt and price lists only choose the field type and the unit or currency field used
     * for formatting. They are independent of the caption groups.
     */
    private static final List<String> qtyProps = Lists.newArrayList(new String[]{"curperqty", "curqty", "transinperqty", "transinqty", "purperqty", "purqty", "sumperqty", "sumqty"});
    private static final List<String> amtProps = Lists.newArrayList(new String[]{"curunitamt", "curamt", "transinunitamt", "transinamt", "purunitamt", "puramt", "sumunitamt", "sumamt"});
    private static final List<String> priceProps = Lists.newArrayList(new String[]{"curprice", "transinprice", "purprice", "sumprice"});
    /**
     * The two hide lists differ only by "level", so the level column shows in the level report and
     * is hidden otherwise.
     */
    private static final List<String> hideProps = Lists.newArrayList(new String[]{"currency", "treepath", "isleaf", "level", "periodyear", "element", "subelement", "group"});
    private static final List<String> hideLevelProps = Lists.newArrayList(new String[]{"currency", "treepath", "isleaf", "periodyear", "element", "subelement", "group"});
    /**
     * Null until setupCtx runs; getFixedFilter and buildShowColumn dereference it without a check.
     */
    private CostReductionRptParam costReductionRptParam;

    public void setupCtx(ReportDataCtx ctx) {
        IReportDataHandle.super.setupCtx(ctx);
        this.logger.info("开始设置上下文");
        // The parameter is looked up under its class name as the key.
        this.costReductionRptParam = (CostReductionRptParam)ctx.getParam(CostReductionRptParam.class.getName());
        ctx.setShowBlockEntity(false);
        List<QFilter> fixedFs = ctx.getFixedFs();
        // When the context has no fixed filters yet, a new list is set. Otherwise these filters
        // are appended so filters placed there earlier stay in force.
        if (fixedFs == null) {
            ctx.setFixedFs(this.getFixedFilter());
        } else {
            fixedFs.addAll(this.getFixedFilter());
        }

        this.logger.info("结束设置上下文");
    }

    public void beforeGroupData(ReportDataCtx ctx) {
        IReportDataHandle.super.beforeGroupData(ctx);
        // Discards any group plans already on the context before grouping.
        ctx.setGroupPlans(null);
    }

    public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        IReportDataHandle.super.transFormAfterGroup(transCollector, ctx);
        this.logger.info("处理数据，过滤满足条件的数据并计算当年累计数据开始");
        // The handle receives the same parameter instance read in setupCtx together with the
        // context.
        transCollector.add(new CostReductionDataRowHandle(this.costReductionRptParam, ctx));
        this.logger.info("处理数据，过滤满足条件的数据并计算当年累计数据结束");
    }

    private List<QFilter> getFixedFilter() {
        // Each filter is added only when its parameter value is not empty by CadEmptyUtils, so an
        // empty result adds no restriction.
        List<QFilter> filters = new ArrayList(10);
        if (!CadEmptyUtils.isEmpty(this.costReductionRptParam.getOrgIds())) {
            filters.add(new QFilter("org", "in", this.costReductionRptParam.getOrgIds()));
        }

        if (!CadEmptyUtils.isEmpty(this.costReductionRptParam.getCostAccountIds())) {
            filters.add(new QFilter("costaccount", "in", this.costReductionRptParam.getCostAccountIds()));
        }

        if (!CadEmptyUtils.isEmpty(this.costReductionRptParam.getPrdOrgIds())) {
            filters.add(new QFilter("prdorg", "in", this.costReductionRptParam.getPrdOrgIds()));
        }

        if (!CadEmptyUtils.isEmpty(this.costReductionRptParam.getStorageOrgUnitIds())) {
            filters.add(new QFilter("storageorgunit", "in", this.costReductionRptParam.getStorageOrgUnitIds()));
        }

        if (!CadEmptyUtils.isEmpty(this.costReductionRptParam.getMulProductIds())) {
            filters.add(new QFilter("material", "in", this.costReductionRptParam.getMulProductIds()));
        }

        if (!CadEmptyUtils.isEmpty(this.costReductionRptParam.getMulMaterialIds())) {
            // Product rows at level 0 always pass, and only deeper rows are limited by
            // submaterial. For example, a level 0 row with any submaterial is kept, while a level
            // 1 row is kept only if its submaterial is in the list.
            filters.add((new QFilter("level", "=", 0)).or(new QFilter("submaterial", "in", this.costReductionRptParam.getMulMaterialIds())));
        }

        if (!CadEmptyUtils.isEmpty(this.costReductionRptParam.getPeriodyears())) {
            filters.add(new QFilter("periodyear", "in", this.costReductionRptParam.getPeriodyears()));
        }

        // A display level of -1 means no depth limit. With display level 2, rows at levels 0, 1
        // and 2 are kept.
        if (this.costReductionRptParam.isLevelRpt() && this.costReductionRptParam.getDisplayLevel() != -1) {
            filters.add(new QFilter("level", "<=", this.costReductionRptParam.getDisplayLevel()));
        }

        return filters;
    }

    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        this.logger.info("展示列调整开始");
        Boolean isLevelRpt = this.costReductionRptParam.isLevelRpt();
        Boolean viewPurCost = this.costReductionRptParam.getViewPurCost();
        Boolean viewTransinCost = this.costReductionRptParam.getViewTransinCost();
        ReportColumnGroup curGroup = new ReportColumnGroup();
        curGroup.setCaption(new LocaleString(ResManager.loadKDString("本期完工成本", "CostReductionRptSourceCf_0", "macc-sca-report", new Object[0])));
        curGroup.setFieldKey("curgroup");
        ReportColumnGroup transinGroup = new ReportColumnGroup();
        transinGroup.setCaption(new LocaleString(ResManager.loadKDString("本期调入成本", "CostReductionRptSourceCf_1", "macc-sca-report", new Object[0])));
        transinGroup.setFieldKey("transingroup");
        ReportColumnGroup purGroup = new ReportColumnGroup();
        purGroup.setCaption(new LocaleString(ResManager.loadKDString("本期采购成本", "CostReductionRptSourceCf_2", "macc-sca-report", new Object[0])));
        purGroup.setFieldKey("purgroup");
        ReportColumnGroup sumGroup = new ReportColumnGroup();
        sumGroup.setCaption(new LocaleString(ResManager.loadKDString("本年累计完工成本", "CostReductionRptSourceCf_3", "macc-sca-report", new Object[0])));
        sumGroup.setFieldKey("sumgroup");
        // An explicit iterator is used so grouped columns can be removed from the list while
        // walking it.
        Iterator<AbstractReportColumn> iterator = cols.iterator();

        while(iterator.hasNext()) {
            // Every column passed in must be a ReportColumn, or this cast throws
            // ClassCastException.
            ReportColumn repCol = (ReportColumn)iterator.next();
            String fieldKey = repCol.getFieldKey();
            if (!isLevelRpt && this.hideProps.contains(fieldKey)) {
                repCol.setHide(true);
            }

            if (isLevelRpt && this.hideLevelProps.contains(fieldKey)) {
                repCol.setHide(true);
            }

            // Quantities take their unit from subbaseunit, while amounts and prices below take
            // currency from the currency field.
            if (this.qtyProps.contains(fieldKey)) {
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                repCol.setFieldType("qty");
                repCol.setMeasureUnitField("subbaseunit");
                repCol.setNoDisplayScaleZero(false);
            }

            if (this.amtProps.contains(fieldKey)) {
                repCol.setZeroShow(false);
                repCol.setFieldType("amount");
                repCol.setHideSingleColumnRow(false);
                repCol.setNoDisplayScaleZero(false);
                repCol.setCurrencyField("currency");
            }

            if (this.priceProps.contains(fieldKey)) {
                repCol.setZeroShow(false);
                repCol.setFieldType("price");
                repCol.setHideSingleColumnRow(false);
                repCol.setNoDisplayScaleZero(false);
                repCol.setCurrencyField("currency");
            }

            // Columns of each cost group are moved out of the flat list into their group header
            if (CUR_GROUP.contains(fieldKey)) {
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                curGroup.getChildren().add(repCol);
                iterator.remove();
            }

            if (TRANSIN_GROUP.contains(fieldKey)) {
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                transinGroup.getChildren().add(repCol);
                iterator.remove();
            }

            if (PUR_GROUP.contains(fieldKey)) {
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                purGroup.getChildren().add(repCol);
                iterator.remove();
            }

            if (SUM_GROUP.contains(fieldKey)) {
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                sumGroup.getChildren().add(repCol);
                iterator.remove();
            }

            // The level column shows zero values, so top level rows still display their level 0.
            if ("level".equals(fieldKey)) {
                repCol.setZeroShow(true);
            }
        }

        // Groups are appended after all remaining flat columns in the order current, purchase,
        // transfer-in, cumulative. Purchase and transfer-in columns were already removed from the
        // flat list, so when their view flag is off they do not appear at all.
        cols.add(curGroup);
        if (viewPurCost) {
            cols.add(purGroup);
        }

        if (viewTransinCost) {
            cols.add(transinGroup);
        }

        cols.add(sumGroup);
        // The same list passed in is returned, changed in place.
        return cols;
    }
}
