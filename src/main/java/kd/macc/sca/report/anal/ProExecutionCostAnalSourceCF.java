/*
 * Supplies the data hooks for the production execution cost analysis report. setupCtx reads the
 * ProExecutionCostAnalParam from the context and appends query filters built from it.
 * transFormAfterGroup and transformResult register row transforms that receive the same parameter
 * object, and buildShowColumn hides, relabels and groups the columns. The parameter object is
 * shared state: getFixedFilter writes the cost type, inventory organization and common filters
 * back into it. setupCtx must therefore run first, because buildShowColumn reads the param and the
 * transforms are handed it.
 */
package kd.macc.sca.report.anal;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @Description 生产执行成本分析报表
 */
public class ProExecutionCostAnalSourceCF implements IReportDataHandle {
    private final Log logger = LogFactory.getLog(ProExecutionCostAnalSourceCF.class);
    /**
     * 隐藏的字段
     */
    private Set<String> hideProps = Sets.newHashSet("costobjectnumber", "currency","unit", "mat", "matname", "matnum", "matunit", "resource", "resourcenum", "resourcename", "matresourcenum","inputqty","outputqty","tracknumber");
    /**
     * Columns hidden when plan cost is off. The two plan-versus-standard difference columns are
     * not in this set; they are kept in planStandardHideProps, which is checked whenever either
     * flag is off.
     */
    private Set<String> planHideProps = Sets.newHashSet("sumplanqty","sumplanamt", "planqty", "planamt", "planamtdiff","planqtydiff");
    /**
     * Columns hidden when standard cost is off. This set also lists the two plan-versus-standard
     * differences, so those columns are hidden by two separate checks when standard cost is off.
     */
    private Set<String> standardHideProps = Sets.newHashSet("sumstandardqty","sumstandardamt", "standardqty", "standardamt", "standardamtdiff", "standardqtydiff", "planstandardqtydiff", "planstandardamtdiff");
    /**
     * Plan-versus-standard difference columns, hidden as soon as either plan or standard cost is
     * off, because the difference needs both.
     */
    private Set<String> planStandardHideProps = Sets.newHashSet("planstandardqtydiff", "planstandardamtdiff");
    /**
     * * 计划总数量、计划总金额、标准总数量、标准总金额
     */
    private List<String> all_Cost = Lists.newArrayList("sumplanqty","sumplanamt", "sumstandardqty","sumstandardamt");


    /**
     * Keys moved into the actual inbound cost group. No key here is also in all_Cost, so each
     * column is removed from the top-level list at most once, and iterator.remove is never called
     * twice for one element.
     */
    private List<String> in_Cost = Lists.newArrayList("planqty","planamt", "planamtdiff", "standardqty","standardamt", "standardamtdiff", "actualqty","actualamt","standardqtydiff","planqtydiff","planstandardqtydiff","planstandardamtdiff");
    /**
     * 数量属性字段
     */
    private List<String> qtyProps = Lists.newArrayList("sumplanqty","sumstandardqty", "planqty", "standardqty", "actualqty", "standardqtydiff", "planqtydiff", "planstandardqtydiff");
    /**
     * 金额属性字段
     */
    private List<String> amrProps = Lists.newArrayList("sumplanamt","sumstandardamt", "planamt","planamtdiff", "standardamt", "standardamtdiff", "actualamt", "planstandardamtdiff");
    /**
     * 链接字段
     */
    private List<String> hyProps = Lists.newArrayList("srcbillnumber");
    /**
     * 查询参数
     */
    private ProExecutionCostAnalParam proExecutionCostAnalParam;
    /**
     * 设置上下文
     *
     * @param ctx 数据包
     */
    @Override
    public void setupCtx(ReportDataCtx ctx) {
        IReportDataHandle.super.setupCtx(ctx);
        this.logger.info("开始设置上下文");
        // 查询参数
        proExecutionCostAnalParam = (ProExecutionCostAnalParam)ctx.getParam(ProExecutionCostAnalParam.class.getName());
        ctx.setShowBlockEntity(Boolean.FALSE);
        // 初始查询条件
        List<QFilter> fixedFs = ctx.getFixedFs();
        // getFixedFilter dereferences proExecutionCostAnalParam, so the param must be read from
        // the context above first. When the context has no filter list yet, the fixed filters
        // become that list; otherwise they are appended, which keeps filters set elsewhere.
        if (fixedFs == null) {
            ctx.setFixedFs(getFixedFilter());
        } else {
            fixedFs.addAll(getFixedFilter());
        }
    }
    /**
     * 分组后处理数据
     *
     * @param transCollector 转换列
     * @param ctx 包
     */
    @Override
    public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        IReportDataHandle.super.transFormAfterGroup(transCollector, ctx);
        this.logger.info("处理数据，关联入库数量、完工数量、实际成本、计划成本、标准成本");
        // By now setupCtx has filled the param with the cost type and inventory org that this
        // data-row transform receives.
        transCollector.add(new ProExecutionHandleDataRow(proExecutionCostAnalParam, ctx));
    }

    /**
     * 根据数据处理
     *
     * @param transCollector 转换列
     * @param ctx 包
     */
    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        IReportDataHandle.super.transformResult(transCollector, ctx);
        // Runs at the result stage, after grouping: it sets the currency, drops rows, and
        // recomputes isbulk (see ProExecutionHandleResultRow).
        transCollector.add(new ProExecutionHandleResultRow(proExecutionCostAnalParam));
    }
    /**
     * 配置列是否显示，并将成本列归入工单总体成本、实际入库成本分组
     *
     * @param cols 显示列
     * @param ctx 数据包
     * @return 显示列
     */
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        // All three flags come from the param stored by setupCtx. Each one is unboxed in the tests
        // below, so none of them may be null.
        this.logger.info("配置列是否显示");
        Boolean showPlanCost = proExecutionCostAnalParam.getShowPlanCost();
        Boolean showStandardCost = proExecutionCostAnalParam.getShowStandardCost();
        Boolean showBulk = proExecutionCostAnalParam.getShowBulk();
        // The two column groups are filled during the loop and appended only after it, so they
        // come after every column that stays ungrouped.
        ReportColumnGroup allCost = new ReportColumnGroup();
        allCost.setCaption(new LocaleString(ResManager.loadKDString("工单总体成本", "ProExecutionCostAnalSourceCF_0", "macc-sca-report")));
        allCost.setFieldKey("allcost");
        ReportColumnGroup inCost = new ReportColumnGroup();
        inCost.setCaption(new LocaleString(ResManager.loadKDString("实际入库成本", "ProExecutionCostAnalSourceCF_1", "macc-sca-report")));
        inCost.setFieldKey("incost");
        Iterator<AbstractReportColumn> iterator = cols.iterator();
        while(iterator.hasNext()) {
            // Every entry is cast to ReportColumn, so the incoming list must not already contain
            // column groups.
            ReportColumn repCol = (ReportColumn)iterator.next();
            String fieldKey = repCol.getFieldKey();
            // 隐藏标准成本和计划成本中标准数量差异、标准金额差异、计划数量差异、计划金额差异
            if (!showPlanCost || !showStandardCost) {
                if (planStandardHideProps.contains(fieldKey)) {
                    repCol.setHide(Boolean.TRUE);
                }
            }
            //是否是散货物料
            if (!showBulk ) {
                if (fieldKey.equals("isbulk") ) {
                    repCol.setHide(Boolean.TRUE);
                }
            }
            //计划成本
            if (!showPlanCost && planHideProps.contains(fieldKey)) {
                repCol.setHide(Boolean.TRUE);
            }
            //标准成本
            if (!showStandardCost && standardHideProps.contains(fieldKey)) {
                repCol.setHide(Boolean.TRUE);
            }
            //隐藏多余列
            if (hideProps.contains(fieldKey)) {
                repCol.setHide(Boolean.TRUE);
            }
            //超链接
            if (hyProps.contains(fieldKey)) {
                repCol.setHyperlink(Boolean.TRUE);
            }
            //替换名称
            String caption = repCol.getCaption().getLocaleValue();
            if (ResManager.loadKDString("产品编码.名称", "ProExecutionCostAnalSourceCF_3", "macc-sca-report")
                    .equals(caption)) {
                repCol.setCaption(new LocaleString(ResManager.loadKDString("产品名称"
                        , "ProExecutionCostAnalSourceCF_4", "macc-sca-report")));
            }
            if (ResManager.loadKDString("跟踪号编码", "ProExecutionCostAnalSourceCF_5", "macc-sca-report")
                    .equals(caption)) {
                repCol.setCaption(new LocaleString(ResManager.loadKDString("跟踪号"
                        , "ProExecutionCostAnalSourceCF_6", "macc-sca-report")));
            }
            //控制显示0前 取消勾选公共的杂项是否显示
            if (qtyProps.contains(fieldKey)) {
                repCol.setZeroShow(Boolean.FALSE);
                repCol.setHideSingleColumnRow(Boolean.FALSE);
                repCol.setFieldType("qty");
                repCol.setMeasureUnitField("baseunit");
                repCol.setNoDisplayScaleZero(Boolean.FALSE);
            }
            //控制显示0前 取消勾选公共的杂项是否显示
            if (amrProps.contains(fieldKey)) {
                repCol.setZeroShow(Boolean.FALSE);
                repCol.setHideSingleColumnRow(Boolean.FALSE);
                repCol.setNoDisplayScaleZero(Boolean.FALSE);
            }
            // The hide state set above moves with the column into its group. For example,
            // sumplanqty with plan cost off is moved into allCost and stays hidden.
            if (all_Cost.contains(fieldKey)) {
                repCol.setNoDisplayScaleZero(Boolean.FALSE);
                repCol.setZeroShow(Boolean.FALSE);
                repCol.setHideSingleColumnRow(Boolean.FALSE);
                allCost.getChildren().add(repCol);
                // Removing through the iterator, not the list, lets the loop drop columns without
                // a ConcurrentModificationException.
                iterator.remove();
            }
            if (in_Cost.contains(fieldKey)) {
                repCol.setNoDisplayScaleZero(Boolean.FALSE);
                repCol.setZeroShow(Boolean.FALSE);
                repCol.setHideSingleColumnRow(Boolean.FALSE);
                inCost.getChildren().add(repCol);
                iterator.remove();
            }

        }
        // Both groups are added even when no column was moved into them.
        cols.add(allCost);
        cols.add(inCost);
        return cols;
    }


    /**
     * 封装数据查询参数
     *
     * @return 数据列表
     */
    private List<QFilter> getFixedFilter() {
        // 查询条件构建
        List<QFilter> filters = new ArrayList(10);
        // filters holds the org, production org, date, cost center and status conditions, and it
        // is stored on the param as its common filters. commonFilters additionally gets the
        // product, configured code and track number conditions, and it is the list returned to
        // setupCtx.
        List<QFilter> commonFilters = new ArrayList(10);

        // 组织
        Long orgId = proExecutionCostAnalParam.getOrgId();
        // The org condition is always added, unlike the optional conditions below.
        filters.add(new QFilter("org", "=", orgId));
        // 生产组织
        Long manuOrgId = proExecutionCostAnalParam.getManuOrgId();
        if (!CadEmptyUtils.isEmpty(manuOrgId)) {
            filters.add(new QFilter("manuorg", "=", manuOrgId));
        }

        // 业务发生日期开始
        Date startDate = proExecutionCostAnalParam.getStartDate();
        if (startDate != null) {
            filters.add(new QFilter("bookdate", ">=", startDate));
        }
        // 业务发生日期结束
        Date endDate = proExecutionCostAnalParam.getEndDate();
        if (endDate != null) {
            // The start date is inclusive and the end date is exclusive, so the range covers
            // bookdate >= start and bookdate < end. Either bound may be left out.
            filters.add(new QFilter("bookdate", "<", endDate));
        }
        // 成本中心
        Long costCenterId = proExecutionCostAnalParam.getCostCenterId();
        if (!CadEmptyUtils.isEmpty(costCenterId)) {
            filters.add(new QFilter("costcenter", "=", costCenterId));
        }
        // 业务状态
        String bizStatus = proExecutionCostAnalParam.getBizStatus();
        if (!CadEmptyUtils.isEmpty(bizStatus)) {
            filters.add(new QFilter("bizstatus", "=", bizStatus));
        }
        List<Long> materialIds = proExecutionCostAnalParam.getMaterialIds();
        if (!CadEmptyUtils.isEmpty(materialIds)) {
            commonFilters.add(new QFilter("product", "in", materialIds));
        }
        List<Long> configuredCodeIds = proExecutionCostAnalParam.getConfiguredCodeIds();
        if (!CadEmptyUtils.isEmpty(configuredCodeIds)) {
            commonFilters.add(new QFilter("configuredcode", "in", configuredCodeIds));
        }
        List<Long> trackNumberIds = proExecutionCostAnalParam.getTrackNumberIds();
        if (!CadEmptyUtils.isEmpty(trackNumberIds)) {
            commonFilters.add(new QFilter("tracknumber", "in", trackNumberIds));
        }
        // Side effects: the cost type id is written into the param here, and through getCostTypeId
        // so is the inventory org. Any code that reads them must run after setupCtx.
        proExecutionCostAnalParam.setCostTypeId(getCostTypeId());
        proExecutionCostAnalParam.setCommonFilters(filters);
        // The shared conditions are appended after the material-level ones. The returned list
        // therefore holds both sets, while the param keeps only the shared set.
        commonFilters.addAll(filters);
        return commonFilters;
    }

    /**
     * Resolves the cost type from the calculation scheme for the cost account and org. As a side
     * effect it stores the inventory org in the param.
     */
    private Long getCostTypeId() {
        // 组织
        Long orgId = proExecutionCostAnalParam.getOrgId();
        boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
        // 生产组织
        Long manuOrgId = proExecutionCostAnalParam.getManuOrgId();
        Long costAccountId = proExecutionCostAnalParam.getCostAccountId();
        /*
            组织启用多工厂且指定了生产组织时，按生产组织从计算方案获取成本类型并确定库存组织；
            否则不区分生产组织获取成本类型
         */
        if (enableMulFactory && manuOrgId != null) {
            // invOrg stays 0 when the lookup returns no organizations. A multi-factory org with a
            // production org can therefore still end with invOrg 0.
            long invOrg = 0;
            List<Long> invList = OrgUnitServiceHelper.getAllToOrg("04", "05", manuOrgId, true);
            if (!CadEmptyUtils.isEmpty(invList)) {
                // Example: if the lookup returns [A, manuOrgId], the production org itself is
                // used; if it returns [A, B], A is taken.
                if (Sets.newHashSet(invList).contains(manuOrgId)) { // 生产组织本身即为库存组织
                    invOrg = manuOrgId;
                } else { // 取第一个库存组织
                    invOrg = invList.get(0);
                }
            }
            proExecutionCostAnalParam.setInvOrg(invOrg);
            return CostTypeHelper.getCostTypeIdByManuOrgIdFromCal(costAccountId, orgId, manuOrgId);
        } else {
            // Without multi-factory, or when no production org is given, invOrg is reset to 0 and
            // the cost type is looked up without a production org.
            proExecutionCostAnalParam.setInvOrg(0L);
            return CostTypeHelper.getCostTypeIdByManuOrgIdFromCal(costAccountId, orgId, null);
        }
    }
}
