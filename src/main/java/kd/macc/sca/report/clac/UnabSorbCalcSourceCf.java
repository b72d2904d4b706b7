/*
 * Configures the unabsorbed-cost report. setupCtx reads the UnabSorbCalcParam from the context and
 * appends fixed query filters built from it. The two transform hooks register row-processing steps
 * that share the same parameter, and buildShowColumn hides some columns and nests quantity and
 * amount columns under five captioned groups. The parameter field is shared state, so setupCtx
 * must run first, because buildShowColumn and filter building read it directly. Building the
 * filters also writes the common filters back onto the parameter, so the cost-object lookup can
 * reuse them.
 */
package kd.macc.sca.report.clac;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.common.rpt.UnabSorbCalcParam;

/**
 * 未吸收成本报表 配置类
 */
public class UnabSorbCalcSourceCf implements IReportDataHandle {

    private final Log logger = LogFactory.getLog(UnabSorbCalcSourceCf.class);
    /**
     * Field keys hidden on every run, whatever the parameter says.
     */
    private Set<String> hideProps = Sets.newHashSet(
            "currency",
            "mfgtype",
            "costcenternumber",
            "costobjectnumber",
            "productgroupnum",
            "productgroup",
            "mfgmaterialnumber",
            "mfgtotaldiffqty",
            "mfgversion",
            "mfgauxpty");
    /**
     * Field keys hidden only when the parameter asks for material-category-level output.
     */
    private Set<String> matHideProps = Sets.newHashSet(
            "manuorg",
            "costobject",
            "mfgmaterial",
            "mfgmaterialnumber",
            "mfgmaterialname",
            "mfgmodelnum");
    /**
     * Each of these five disjoint lists names the columns moved out of the top level into one
     * matching group header in buildShowColumn.
     */
    private List<String> mfgPdStartProps = Lists.newArrayList("mfgpdstartqty", "mfgpdstartamt");
    private List<String> mfgPdCurrProps = Lists.newArrayList("mfgpdcurrqty", "mfgpdcurramt");
    private List<String> mfgPdEndProps = Lists.newArrayList("mfgpdendqty", "mfgpdendamt");
    private List<String> mfgPdDiffProps = Lists.newArrayList("mfgpddiffqty", "mfgpddiffamt");
    private List<String> mfgTotalDiffProps = Lists.newArrayList("mfgtotaldiffqty", "mfgtotaldiffamt");
    /**
     * Columns formatted as quantities, with their unit read from the mfgunit field of the row.
     */
    private List<String> qtyProps = Lists.newArrayList("mfgpdstartqty", "mfgpdcurrqty", "mfgpdendqty", "mfgpddiffqty", "mfgtotaldiffqty");
    /**
     * Assigned in setupCtx and read by every later hook and filter builder.
     */
    private UnabSorbCalcParam unabSorbCalcParam;

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        logger.info("开始设置上下文");
        //1. 根据上下文获取报表参数
        unabSorbCalcParam = (UnabSorbCalcParam) ctx.getParam(UnabSorbCalcParam.class.getName());
        ctx.setShowBlockEntity(false);
        //设置固定过滤条件
        List<QFilter> fixedFs = ctx.getFixedFs();
        // When the context already holds fixed filters, the new ones are appended so the existing
        // filters are kept.
        if (fixedFs == null) {
            ctx.setFixedFs(getFixedFilter());
        } else {
            fixedFs.addAll(getFixedFilter());
        }
    }

    @Override
    public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        IReportDataHandle.super.transFormAfterGroup(transCollector, ctx);
        logger.info("处理物料分类,分类级次开始");
        // The row transform receives both the parameter and the context, so it runs with the same
        // filter inputs used for the query.
        transCollector.add(new UnabSorbCalcHandleDataRow(unabSorbCalcParam, ctx));
        logger.info("处理物料分类,分类级次结束");
    }

    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        logger.info("数据最终处理开始");
        //添加数据处理外理类
        transCollector.add(new DataSetDealRow(unabSorbCalcParam));
        logger.info("数据最终处理结束");
    }

    /**
     * Each column can match several rules in turn. For example, "mfgtotaldiffqty" is hidden by
     * hideProps, formatted as a quantity, and then moved under the cumulative-difference group,
     * where it stays hidden. Columns that match no group remain at the top level.
     */
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        logger.info("配置列是否显示");
        //判断是否启用了多工厂
        boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory(unabSorbCalcParam.getOrgId());
        boolean onlyMaterialType = unabSorbCalcParam.getOnlyMaterialType();
        ReportColumnGroup mfgPdStart = new ReportColumnGroup();
        mfgPdStart.setCaption(new LocaleString(ResManager.loadKDString("期初在产品", "UnabSorbCalcSourceCf_0", "macc-sca-report")));
        mfgPdStart.setFieldKey("mfgpdstart");

        ReportColumnGroup mfgPdCurr = new ReportColumnGroup();
        mfgPdCurr.setCaption(new LocaleString(ResManager.loadKDString("本期投产", "UnabSorbCalcSourceCf_1", "macc-sca-report")));
        mfgPdCurr.setFieldKey("mfgpdcurr");

        ReportColumnGroup mfgPdEnd = new ReportColumnGroup();
        mfgPdEnd.setCaption(new LocaleString(ResManager.loadKDString("期末在产品", "UnabSorbCalcSourceCf_2", "macc-sca-report")));
        mfgPdEnd.setFieldKey("mfgpdend");

        ReportColumnGroup mfgPdDiff = new ReportColumnGroup();
        mfgPdDiff.setCaption(new LocaleString(ResManager.loadKDString("本期差异转出", "UnabSorbCalcSourceCf_3", "macc-sca-report")));
        mfgPdDiff.setFieldKey("mfgpddiff");

        ReportColumnGroup mfgTotalDiff = new ReportColumnGroup();
        mfgTotalDiff.setCaption(new LocaleString(ResManager.loadKDString("累计差异转出", "UnabSorbCalcSourceCf_4", "macc-sca-report")));
        mfgTotalDiff.setFieldKey("mfgTotalDiff");
        Iterator<AbstractReportColumn> iterator = cols.iterator();
        while (iterator.hasNext()) {
            // Every entry must be a ReportColumn, otherwise this cast throws ClassCastException.
            ReportColumn repCol = (ReportColumn) iterator.next();
            String fieldKey = repCol.getFieldKey();

            // The hide rules only ever set hidden to true, so a column hidden by any one rule
            // stays hidden.
            if (onlyMaterialType && matHideProps.contains(fieldKey)) {
                // 仅查看物料分类级别时，隐藏部分字段
                repCol.setHide(true);
            }
            if (hideProps.contains(fieldKey)) {
                repCol.setHide(true);
            }
            // The manufacturing-org column is hidden when multi-factory is off, and also by
            // matHideProps in material-category mode.
            if (!enableMulFactory && "manuorg".equals(fieldKey)) {
                repCol.setHide(true);
            }
            if (qtyProps.contains(fieldKey)) {
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                repCol.setFieldType("qty");
                repCol.setMeasureUnitField("mfgunit");
                repCol.setNoDisplayScaleZero(false);
            }
            // iterator.remove is used so the list can shrink during iteration. Because the five
            // lists are disjoint, remove runs at most once per column, which avoids
            // IllegalStateException.
            if (mfgPdStartProps.contains(fieldKey)) {
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                mfgPdStart.getChildren().add(repCol);
                iterator.remove();
            }
            if (mfgPdCurrProps.contains(fieldKey)) {
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                mfgPdCurr.getChildren().add(repCol);
                iterator.remove();
            }
            if (mfgPdEndProps.contains(fieldKey)) {
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                mfgPdEnd.getChildren().add(repCol);
                iterator.remove();
            }
            if (mfgPdDiffProps.contains(fieldKey)) {
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                mfgPdDiff.getChildren().add(repCol);
                iterator.remove();
            }
            if (mfgTotalDiffProps.contains(fieldKey)) {
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                mfgTotalDiff.getChildren().add(repCol);
                iterator.remove();
            }
        }

        // The groups are appended after all remaining top-level columns, in this fixed order, even
        // when a group ended up with no children.
        cols.add(mfgPdStart);
        cols.add(mfgPdCurr);
        cols.add(mfgPdEnd);
        cols.add(mfgPdDiff);
        cols.add(mfgTotalDiff);
        return cols;
    }

    /**
     * 获取其它过滤条件
     */
    private List<QFilter> getOtherFilter() {
        // Adds a filter only when material ids or cost-object ids were given. Otherwise the list
        // stays empty and the report is not narrowed by cost object.
        List<QFilter> otherFilters = new ArrayList<>(10);
        List<Long> materialIds = unabSorbCalcParam.getMaterialIds();
        List<Long> costObjectIds = unabSorbCalcParam.getCostObjectIds();
        if (!CadEmptyUtils.isEmpty(materialIds) || !CadEmptyUtils.isEmpty(costObjectIds)) {
            // Depends on the common filters already set on the parameter; getFixedFilter stores
            // them just before calling this method.
            Set<Long> mainCostObjectIds = getMainCostobjectIds(unabSorbCalcParam.getCommonFilters(), costObjectIds, materialIds);
            // The ids come from the header cost objects found in the lookup. If nothing matches,
            // the "in" filter gets an empty set.
            otherFilters.add(new QFilter("qcostobject", "in", mainCostObjectIds));
        }
        return otherFilters;
    }

    /**
     * 获取通用过滤条件
     */
    private List<QFilter> getFixedFilter() {
        List<QFilter> commonFilters = new ArrayList<>(10);
        //组织
        Long orgId = unabSorbCalcParam.getOrgId();
        commonFilters.add(new QFilter("org", "=", orgId));
        //成本账簿
        Long costAccountId = unabSorbCalcParam.getCostAccountId();
        commonFilters.add(new QFilter("costaccount", "=", costAccountId));
        //核算期间
        List<Long> periodIds = unabSorbCalcParam.getPeriodIds();
        // One period uses "=" and any other count uses "in". get(0) is reached only when the size
        // is exactly one, but periodIds must not be null.
        commonFilters.add(periodIds.size() == 1 ? new QFilter("period", "=", periodIds.get(0)) : new QFilter("period", "in", periodIds));
        //生产组织
        List<Long> manuOrgIds = unabSorbCalcParam.getManuOrgIds();
        if (!CadEmptyUtils.isEmpty(manuOrgIds)) {
            // Manufacturing org is matched through the cost object's manuorg, not through a field
            // on the record itself.
            commonFilters.add(new QFilter("costobject.manuorg", "in", manuOrgIds));
        }
        //成本中心组
        Long costCenterGroupId = unabSorbCalcParam.getCostCenterGroupId();
        // The cost-center-group filter and the explicit cost-center filter are added separately,
        // so when both are set the query carries two costcenter conditions.
        if (costCenterGroupId != null) {
            List<Long> costCenterIds = CostCenterHelper.getCostCenterByCCGroup(costCenterGroupId);
            commonFilters.add(new QFilter("costcenter", "in", costCenterIds));
        }
        List<Long> costCenterIds = unabSorbCalcParam.getCostCenterIds();
        if (!CadEmptyUtils.isEmpty(costCenterIds)) {
            commonFilters.add(costCenterIds.size() == 1 ? new QFilter("costcenter", "=", costCenterIds.get(0)) : new QFilter("costcenter", "in", costCenterIds));
        }
        String bizStatus = unabSorbCalcParam.getBizStatus();
        if (!CadEmptyUtils.isEmpty(bizStatus)) {
            commonFilters.add(new QFilter("bizstatus", "=", bizStatus));
        }
        // Must come before getOtherFilter, which reads these filters back through the parameter.
        unabSorbCalcParam.setCommonFilters(commonFilters);
        List<QFilter> otherFilters = getOtherFilter();
        // Common filters come first, followed by the cost-object filter, if there is one.
        List<QFilter> filters = new ArrayList<>(10);
        filters.addAll(commonFilters);
        filters.addAll(otherFilters);
        return filters;
    }

    /**
     * 获取归集对象ids
     */
    private Set<Long> getMainCostobjectIds(List<QFilter> commonFilters, List<Long> costObjectIds, List<Long> materialIds) {
        // Copying into a new list means the extra conditions below do not change the list stored
        // on the parameter.
        List<QFilter> calResultFilter = new ArrayList<>(10);
        calResultFilter.addAll(commonFilters);
        Set<Long> ids = new HashSet<>(16);
        //取值条件：未吸收成本分录的成本对象类型为5
        calResultFilter.add(new QFilter("unabsorbentry.mfgtype", "=", "5"));
        // When both id lists are given, both conditions are added, so an entry must match a listed
        // cost object and a listed material.
        if (costObjectIds != null && !costObjectIds.isEmpty()) {
            calResultFilter.add(new QFilter("unabsorbentry.mfgobj", "in", costObjectIds));
        }
        if (materialIds != null && !materialIds.isEmpty()) {
            calResultFilter.add(new QFilter("unabsorbentry.mfgobj.material", "in", materialIds));
        }
        // Reads calculation results from sca_calcresult, aliasing the header cost object as
        // mainCostObjectId, which the loop below collects.
        DataSet dataSet = QueryServiceHelper.queryDataSet("costobject", "sca_calcresult", "costobject mainCostObjectId,unabsorbentry.mfgobj costobjectId,unabsorbentry.mfgobj.material materialId", calResultFilter.toArray(new QFilter[0]), "");
        // With no rows the result is an empty set. Several entries under the same header cost
        // object collapse into one id, so two matching entries of one header give a single
        // element.
        if (dataSet != null && dataSet.hasNext()) {
            for (Row row : dataSet) {
                ids.add(row.getLong("mainCostObjectId"));
            }
            dataSet.close();
        }
        return ids;
    }
}
