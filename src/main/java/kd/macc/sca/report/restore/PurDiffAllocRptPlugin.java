/*
 * Drives the filter panel of a purchase-receipt difference allocation report and packages the
 * chosen filters for the query. F7 pickers are narrowed by what is already filled in:
 * organisations limit cost accounts, cost centers and cost objects, and cost accounts limit
 * periods. Property changes cascade in a fixed order: org, then cost account, then currency and
 * period. The summary columns and difference types decide which filter fields are enabled or
 * visible and which quantity columns are shown. verifyQuery checks the required inputs and stores
 * a PurDiffAllocParam in the query's custom parameters. Rows are post-processed to merge repeated
 * grouping values, export is permission-checked, and each query is logged.
 */
package kd.macc.sca.report.restore;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.core.tpl.IFilter;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PermItemCheckHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.ReportUtils;
import kd.macc.cad.common.utils.WriteLogUtils;
import kd.macc.sca.common.helper.MatBaseDataFilterHelper;
import kd.macc.sca.report.restore.model.PurDiffAllocParam;
import kd.macc.sca.report.restore.model.PurDiffAllocRptConstant;
import kd.macc.sca.report.restore.query.PurDiffAllocSourceCf;

/**
 * @Description: 外购入库差异分摊统计表
 */
public class PurDiffAllocRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
    /**
     * Used only by afterQuery to write the operation log after a successful query.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);

    /**
     * Registers this object as the shared F7 handler for org, costaccount, fcostcenter and
     * fcostobject. Period, material and material-group pickers get their own lambdas. fcostcenter
     * gets both this object and a lambda, and the shared switch has no case for it, so its
     * filtering comes only from the lambda.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit orgs = getControl("org");
        orgs.addBeforeF7SelectListener(this);
        BasedataEdit costaccount = getControl("costaccount");
        costaccount.addBeforeF7SelectListener(this);
        BasedataEdit costcenter = getControl("fcostcenter");
        costcenter.addBeforeF7SelectListener(this);
        BasedataEdit costobject = getControl("fcostobject");
        costobject.addBeforeF7SelectListener(this);
        // 起始期间
        BasedataEdit beginPeriod = getControl("startperiod");
        // Start period picker: requires an org and a cost account, then allows only periods of the
        // single period type shared by the selected books and no earlier than their earliest start
        // period. The end period listener below repeats the same steps.
        beginPeriod.addBeforeF7SelectListener(evt -> {
            DynamicObjectCollection org = (DynamicObjectCollection) this.getModel().getValue("org");
            if(org.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "PurDiffAllocRptPlugin_0", "macc-sca-report", new Object[0]));
                evt.setCancel(true);
                return;
            }
            DynamicObjectCollection costAccount = (DynamicObjectCollection) this.getModel().getValue("costaccount");
            if (CadEmptyUtils.isEmpty(costAccount)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "PurDiffAllocRptPlugin_1", "macc-sca-report", new Object[0]));
                evt.setCancel(true);
                return;
            }

            Set<Long> orgIdSet = new HashSet<>();
            // Multi-basedata rows keep the referenced record under "fbasedataid", so the id is
            // read from that nested object rather than from the row itself.
            org.forEach(o -> orgIdSet.add(o.getDynamicObject("fbasedataid").getLong("id")));
            Set<Long> accountIdSet = new HashSet<>();
            costAccount.forEach(c -> accountIdSet.add(c.getDynamicObject("fbasedataid").getLong("id")));
            // 设置期间的过滤条件（期间类型一致，且不早于账簿的启用期间）
            ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();

            // A null result means the selected org and book combinations use more than one period
            // type, so no single period list fits and the picker is cancelled.
            QFilter filter = PurDiffAllocRptPlugin.getPeriodTypeFilter(getView().getFormShowParameter().getAppId(),
                orgIdSet, accountIdSet);
            if (filter == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("成本账簿期间类型不一致，请选择相同期间类型的成本账簿。", "PurDiffAllocRptPlugin_2",
                            "macc-sca-report", new Object[0]));
                evt.setCancel(true);
                return;
            }
            qFilters.add(filter);
            // Adds a lower bound on the period id taken from cal_sysctrlentity, after the period
            // type filter has already been added to the same list.
            getStartPeriodFilter(qFilters,accountIdSet);
        });
        // 结束期间
        BasedataEdit endPeriod = getControl("endperiod");
        // Same checks and filters as the start period picker, so both pickers offer identical
        // period lists.
        endPeriod.addBeforeF7SelectListener(evt -> {
            DynamicObjectCollection org = (DynamicObjectCollection) this.getModel().getValue("org");
            if(org.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "PurDiffAllocRptPlugin_0", "macc-sca-report", new Object[0]));
                evt.setCancel(true);
                return;
            }
            DynamicObjectCollection costAccount = (DynamicObjectCollection) this.getModel().getValue("costaccount");
            if (CadEmptyUtils.isEmpty(costAccount)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "PurDiffAllocRptPlugin_1", "macc-sca-report", new Object[0]));
                evt.setCancel(true);
                return;
            }

            Set<Long> orgIdSet = new HashSet<>();
            org.forEach(o -> orgIdSet.add(o.getDynamicObject("fbasedataid").getLong("id")));
            Set<Long> accountIdSet = new HashSet<>();
            costAccount.forEach(c -> accountIdSet.add(c.getDynamicObject("fbasedataid").getLong("id")));
            // 设置期间的过滤条件（期间类型一致，且不早于账簿的启用期间）
            ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();

            QFilter filter = PurDiffAllocRptPlugin.getPeriodTypeFilter(getView().getFormShowParameter().getAppId(),
                orgIdSet, accountIdSet);
            if (filter == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("成本账簿期间类型不一致，请选择相同期间类型的成本账簿。", "PurDiffAllocRptPlugin_2",
                            "macc-sca-report", new Object[0]));
                evt.setCancel(true);
                return;
            }
            qFilters.add(filter);
            getStartPeriodFilter(qFilters,accountIdSet);
        });

        BasedataEdit materials = this.getControl("materials");
        // Material picker: needs an org and a material classification standard, then limits
        // materials by the org-based filter from MatBaseDataFilterHelper and, when needed, by
        // classification.
        materials.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObjectCollection org = this.getModel().getDataEntity().getDynamicObjectCollection("org");
            Set<Long> orgIds = new HashSet<>();
            org.forEach(o -> orgIds.add(o.getDynamicObject("fbasedataid").getLong("id")));
            if(org.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "PurDiffAllocRptPlugin_0", "macc-sca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            DynamicObject materialGrpStdObj = (DynamicObject) this.getModel().getValue("materialgrpstd");
            if (materialGrpStdObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。", "PurDiffAllocRptPlugin_3", "macc-sca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            qFilters.add(MatBaseDataFilterHelper.getBaseFilter(new ArrayList<>(orgIds)));
            DynamicObject materialGroupStandard = (DynamicObject)this.getModel().getValue("materialgrpstd");
            DynamicObjectCollection mulmaterialGroup = (DynamicObjectCollection)this.getModel().getValue("mulmaterialgroup");
            // The classification filter is skipped only when no groups are chosen and the
            // standard's id equals the fixed value here. In that case only the org-based filter
            // applies. Otherwise the ids come from MaterialGroupHelper for the chosen groups under
            // the chosen standard. materialGroupStandard is the same value that was null-checked
            // above.
            if (!CollectionUtils.isEmpty(mulmaterialGroup) || materialGroupStandard.getLong("id") != 730148448254487552L) {
                QFilter classifiedMaterialIdFilter = new QFilter("id", "in", MaterialGroupHelper.getClassifiedMaterialId(mulmaterialGroup, false, materialGroupStandard));
                qFilters.add(classifiedMaterialIdFilter);
            }
        });

        BasedataEdit materialgrpstd = getControl("materialgrpstd");
        materialgrpstd.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObjectCollection org = this.getModel().getDataEntity().getDynamicObjectCollection("org");
            List<Long> orgIds = new ArrayList<>();
            org.forEach(o -> {
                orgIds.add(o.getDynamicObject("fbasedataid").getLong("id"));
            });
            if(org.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "PurDiffAllocRptPlugin_0", "macc-sca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // Asks the bd service for the classification standards available to the selected orgs
            // for bd_material and casts the reply to a set of ids, which then bounds the picker.
            Set<Long> ids = (Set)DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupStandardByOrgs", new Object[]{"bd_material", orgIds, true});
            QFilter idFilter = new QFilter("id", "in", ids);
            ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            qFilters.add(idFilter);
        });
        MulBasedataEdit mulmaterialgroup = getControl("mulmaterialgroup");
        mulmaterialgroup.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // Material group picker checks the standard before the org, so with both missing the
            // user sees the standard message first.
            DynamicObject materialgrpstdObj = (DynamicObject)this.getModel().getValue("materialgrpstd");
            DynamicObjectCollection org = this.getModel().getDataEntity().getDynamicObjectCollection("org");
            List<Long> orgIds = new ArrayList<>();
            org.forEach(o -> {
                orgIds.add(o.getDynamicObject("fbasedataid").getLong("id"));
            });
            if (materialgrpstdObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。", "PurDiffAllocRptPlugin_3", "macc-sca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            if(org.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "PurDiffAllocRptPlugin_4", "macc-sca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // The bd service returns a ready-made QFilter for groups under the chosen standard and
            // orgs; it is added as is.
            QFilter serviceResponse = (QFilter)DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupByOrgs", new Object[]{"bd_material", orgIds, materialgrpstdObj.getPkValue(), true});
            ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
            qFilters.add(serviceResponse);
            // The org ids and the standard are also passed to the list form as custom parameters,
            // with the map set first and groupStandard added after it.
            Map<String, Object> params = new HashMap(2);
            params.put("useOrgs", orgIds);
            listShowParameter.setCustomParams(params);
            listShowParameter.setCustomParam("groupStandard", materialgrpstdObj.getPkValue());
            listShowParameter.setF7ClickByFilter(false);
        });

        BasedataEdit costCenterInput = getControl("fcostcenter");
        // Cost center picker: ORs together one cost-center filter per selected org, so a center
        // visible to any of them can be chosen. With two orgs the result is f1.or(f2).
        costCenterInput.addBeforeF7SelectListener(evt -> {
            DynamicObjectCollection org = (DynamicObjectCollection) this.getModel().getValue("org");
            if(org.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先确认核算组织后再选择。", "PurDiffAllocRptPlugin_5", "macc-sca-report", new Object[0]));
                evt.setCancel(true);
                return;
            } else {
                Set<Long> orgIdSet = new HashSet<>();
                org.forEach(o -> orgIdSet.add(o.getDynamicObject("fbasedataid").getLong("id")));
                QFilter qfId = null;
                for (Long orgId : orgIdSet) {
                    QFilter costCenterIdFilter = CostCenterHelper.getCostCenterByMultFactoryForList(orgId, null,
                            getView().getFormShowParameter().getAppId(), this.getBillEntityId());
                    if (qfId != null) {
                        qfId = qfId.or(costCenterIdFilter);
                    } else {
                        qfId = costCenterIdFilter;
                    }
                }
                ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter())
                        .getListFilterParameter();
                // This org-duty filter is added in every non-cancelled case, alongside the per-org
                // filter.
                QFilter qfNumber = new QFilter("orgduty.number", QCP.equals, "4");
                List<QFilter> qFilters = filterParameter.getQFilters();
                if (qfId != null) {
                    qFilters.add(qfId);
                }
                qFilters.add(qfNumber);
            }
        });

    }

    /**
     * Shared F7 handler; it branches on the property name. Org ids are gathered before the switch
     * because the costaccount case needs them.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        DynamicObjectCollection org = this.getModel().getDataEntity().getDynamicObjectCollection("org");
        Set<Long> orgIds = new HashSet<>();
        org.forEach(o -> orgIds.add(o.getDynamicObject("fbasedataid").getLong("id")));
        switch (name) {
            case "org":
                // 具有权限的核算组织才可选
                List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIdsByPermItem(getBillEntityId(),
                    getView().getFormShowParameter().getAppId(), "47150e89000000ac");
                // 过滤出已启用至少一个成本账簿的核算组织
                Set<Long> orgs = getStandCostOrgs(hasPermAccountOrgIds);
                // getStandCostOrgs never returns an empty set (it falls back to -1), so this "in"
                // filter always has at least one value.
                QFilter idFilter = new QFilter("id", "in", orgs);
                listShowParameter.getListFilterParameter().getQFilters().add(idFilter);

                // 可选组织不超过50个时包含全部下级
                if (orgs.size() <= 50) {
                    // The include-all-subordinates flag is set only for small lists: 30 candidate
                    // orgs set it, 51 do not.
                    listShowParameter.setCustomParam("isIncludeAllSub", true);
                }

                break;
            case "costaccount":
                // Cost accounts need an org first; the allowed ids come from getCostAccountIds,
                // which keeps only books configured for itemized reduction.
                if (org.isEmpty()) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择核算组织。", "PurDiffAllocRptPlugin_0",
                            "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // 仅可选逐项结转方式的成本账簿
                listShowParameter.getListFilterParameter().getQFilters()
                    .add(new QFilter("id", "in", getCostAccountIds(orgIds)));
                break;
            case "fcostobject":
                setCostObjectBeforeF7Select(beforeF7SelectEvent);
                break;
            default:
                break;
        }
    }

    /**
     * When the form is opened with a report query param, only column visibility is reapplied. If
     * an org is already filled, nothing is defaulted. Only a fresh form gets the default org, cost
     * account, column state and quantity columns.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ReportShowParameter reportShowParameter = (ReportShowParameter) getView().getFormShowParameter();
        ReportQueryParam reportQueryParam = reportShowParameter.getReportQueryParam();
        if (reportQueryParam != null) {
            String selectKeyVal = getModel().getDataEntity().getString("showkeycols");
            showColSet(selectKeyVal);
            return;
        }

        DynamicObjectCollection org = getModel().getDataEntity().getDynamicObjectCollection("org");
        if (!org.isEmpty()) {
            return;
        }

        initQueryInfo();
        String selectKeyVal = getModel().getDataEntity().getString("showkeycols");
        showColSet(selectKeyVal);
        showQty(getModel().getDataEntity().getString("difftypes"));
    }

    /**
     * Cascades edits to dependent fields. Only the first entry of the change set is read, and its
     * new value is used only by the column-related cases.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyname = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propertyname) {
            case "org":
                // Dependents are cleared before re-defaulting because setCostAccount's early exits
                // reset only costaccount. Without this, currency, periods, cost centers and cost
                // objects from the previous org would stay.
                this.getModel().setValue("costaccount", null);
                this.getModel().setValue("currency", null);
                this.getModel().setValue("startperiod", null);
                this.getModel().setValue("endperiod", null);
                this.getModel().setValue("fcostcenter", null);
                this.getModel().setValue("fcostobject", null);
                this.setCostAccount();
                break;
            case "costaccount":
                this.setCurrencyAndPeriod();
                break;
            case "showkeycols":
                this.showColSet(newValue);
                break;
            case "difftypes":
                this.showQty(newValue);
                break;
            case "startperiod":
                this.setPeriodRange("begin");
                break;
            case "endperiod":
                this.setPeriodRange("end");
                break;
            case "materialgrpstd":
                this.getModel().setValue("mulmaterialgroup", null);
                this.getModel().setValue("materials", null);
                break;
            case "mulmaterialgroup":
                this.getModel().setValue("materials", null);
                break;
            case "fbizstatus":
                this.getModel().setValue("fcostobject", null);
                break;
            default:
                break;
        }

    }

    /**
     * @Description 显示数量列的勾选情况
     * @Param [newValue]
     * @return void
     **/
    private void showQty(Object newValue) {
        // Rebuilds showqtycols from the difference-type codes in difftypes. Each of the thirteen
        // codes adds or removes its five quantity columns, and entries not tied to a code are left
        // alone. Example: difftypes "P,G" adds startdiffqty, currdiffqty, enddiffqty, compdiffqty
        // and totaldiffqty plus the five orddiff columns, and removes those of every other code.
        String selectKey = (String) newValue;
        // 差异类型
        Set<String> diffCol = getSelectKeyHashSet(selectKey);
        // 展示的列
        String showQtyCols = this.getModel().getDataEntity().getString("showqtycols");
        Set<String> showQtyCol = getSelectKeyHashSet(showQtyCols);
        // P例外数量差异
        dealDiffQtyFieldSelect("P", diffCol, showQtyCol);
        // Q超耗
        dealDiffQtyFieldSelect("Q", diffCol, showQtyCol);
        // S超领
        dealDiffQtyFieldSelect("S", diffCol, showQtyCol);
        // R超损
        dealDiffQtyFieldSelect("R", diffCol, showQtyCol);
        // M标准成本差异
        dealDiffQtyFieldSelect("M", diffCol, showQtyCol);
        // G订单差异
        dealDiffQtyFieldSelect("G", diffCol, showQtyCol);
        // H发票差异
        dealDiffQtyFieldSelect("H", diffCol, showQtyCol);
        // K费用差异
        dealDiffQtyFieldSelect("K", diffCol, showQtyCol);
        // C大事故分摊差异
        dealDiffQtyFieldSelect("C", diffCol, showQtyCol);
        // T其他差异
        dealDiffQtyFieldSelect("T", diffCol, showQtyCol);
        //盘盈盘亏保留差异
        dealDiffQtyFieldSelect("X", diffCol, showQtyCol);
        //赠品保留差异
        dealDiffQtyFieldSelect("W", diffCol, showQtyCol);
        //合格转不合格保留差异
        dealDiffQtyFieldSelect("Y", diffCol, showQtyCol);

        // The value is written back comma-joined with a trailing comma; order follows the HashSet,
        // and getSelectKeyHashSet drops the resulting empty token when it is read again.
        StringBuilder sb = new StringBuilder();
        for (String field : showQtyCol) {
            sb.append(field).append(",");
        }
        this.getModel().setValue("showqtycols", sb.toString());
        this.getView().updateView("showqtycols");
    }

    /**
     * @Description 按差异类型的勾选情况增删对应的数量列
     * @Param [difftype, diffCol, showQtyCol]
     * @return void
     **/
    private void dealDiffQtyFieldSelect(String difftype, Set<String> diffCol, Set<String> showQtyCol) {
        // Codes unknown to getDiffField yield null and are ignored, leaving the column set
        // unchanged.
        String field = getDiffField(difftype);
        if (field == null) {
            return;
        }
        if (diffCol.contains(difftype)) {
            showQtyCol.add("start" + field);
            showQtyCol.add("curr" + field);
            showQtyCol.add("end" + field);
            showQtyCol.add("comp" + field);
            showQtyCol.add("total" + field);
        } else {
            showQtyCol.remove("start" + field);
            showQtyCol.remove("curr" + field);
            showQtyCol.remove("end" + field);
            showQtyCol.remove("comp" + field);
            showQtyCol.remove("total" + field);
        }
    }

    /**
     * Maps a single-letter difference code to the column stem that the start, curr, end, comp and
     * total prefixes are attached to; any other code returns null.
     */
    private String getDiffField(String difftype) {
        String field = null;
        switch (difftype) {
            case "P":// 例外数量差异
                field = "diffqty";
                break;
            case "Q":// 超耗
                field = "madediff";
                break;
            case "S":// 超领
                field = "madeupamt";
                break;
            case "R":// 超损
                field = "unjoindiffamt";
                break;
            case "M":// 标准成本差异
                field = "stdcostupamt";
                break;
            case "G":// 订单差异
                field = "orddiff";
                break;
            case "H":// 发票差异
                field = "invoicediff";
                break;
            case "K":// 费用差异
                field = "feediff";
                break;
            case "C":// 大事故分摊差异
                field = "falldiff";
                break;
            case "T":// 其他差异
                field = "otherdiff";
                break;
            case "X":// 盘盈盘亏保留差异
                field = "reservediffx";
                break;
            case "W":// 赠品保留差异
                field = "reservediffw";
                break;
            case "Y":// 合格转不合格保留差异
                field = "reservediffy";
                break;
            default:
                break;
        }
        return field;
    }

    /**
     * Applies the summary-column choice to the filter panel. The material filters are enabled only
     * when material or materialgroup is chosen, and their values are cleared otherwise. Choosing
     * costobject shows the cost object and status fields and hides and clears product; not
     * choosing it does the reverse.
     */
    private void showColSet(Object newValue) {
        String selectKey = (String) newValue;
        Set<String> selectSet = getSelectKeyHashSet(selectKey);
        // 汇总方式是物料相关的materialgrpstd才需要输入
        boolean isdetail = selectSet.contains("material") || selectSet.contains("materialgroup");
        this.getView().setEnable(isdetail, new String[]{"materialgrpstd"});
        this.getView().setEnable(isdetail, new String[]{"mulmaterialgroup"});
        this.getView().setEnable(isdetail, new String[]{"materials"});

        if (!isdetail) {
            this.getModel().setValue("mulmaterialgroup", null);
            this.getModel().setValue("materials", null);
        }

        // 选择成本对象的汇总方式时，展示成本对象和项目状态
        boolean iscostobject = selectSet.contains("costobject");
        if (iscostobject) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"fcostobject", "fbizstatus"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"fproduct"});
            this.getModel().setValue("fproduct", null);
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"fcostobject", "fbizstatus"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"fproduct"});
            this.getModel().setValue("fcostobject", null);
            this.getModel().setValue("fbizstatus", null);
        }

        // 选择物料相关字段，需要联动选择物料汇总方式
        boolean isneedSelMaterial = false;
        // If any field from PurDiffAllocRptConstant.materialField is chosen without material,
        // material is added and showkeycols rewritten. The new value then contains material, so a
        // later pass through this method does not add it again.
        if (!selectSet.contains("material")) {
            for (String field : PurDiffAllocRptConstant.materialField) {
                if (selectSet.contains(field)) {
                    isneedSelMaterial = true;
                }
            }
        }

        if (isneedSelMaterial) {
            selectSet.add("material");
            setShowCol(selectSet);
        }
    }

    /**
     * Returns the column keys of the report's big-table configuration in their configured order. A
     * null filter keeps every column; otherwise only columns the filter accepts are kept.
     */
    public static List<String> filterBigtableCols(ReportConf conf, IFilter<BigTableColConf> filter) {
        List<BigTableColConf> bigTableColConf = conf.getBigTableColConf();
        List<String> fsCol = new ArrayList<>(10);
        for (BigTableColConf colConf : bigTableColConf) {
            if (filter == null) {
                fsCol.add(colConf.getCol());
            } else if (filter.filter(colConf)) {
                fsCol.add(colConf.getCol());
            }
        }
        return fsCol;
    }

    /**
     * Joins the set into showkeycols with a trailing comma after each entry, the same format
     * showQty writes.
     */
    private void setShowCol(Set<String> selectSet) {
        StringBuilder sb = new StringBuilder();
        for (String field : selectSet) {
            sb.append(field).append(",");
        }
        this.getModel().setValue("showkeycols", sb.toString());
    }

    /**
     * Parses a comma-separated key string into a mutable set that callers add to and remove from.
     * Null or empty input gives an empty set. ",a,b" gives {a, b} because the empty token from the
     * leading comma is removed.
     */
    private Set<String> getSelectKeyHashSet(String selectKey) {
        Set<String> selectSet = null;
        if (!StringUtils.isEmpty(selectKey)) {
            selectSet = new HashSet<>(Arrays.asList(selectKey.split(",")));
            selectSet.remove("");
        } else {
            selectSet = new HashSet<>(10);
        }

        return selectSet;
    }

    /**
     * Blocks the query until the six listed fields are filled and at least one summary column is
     * chosen. It then stores the built PurDiffAllocParam in the query's custom parameters, keyed
     * by that class's full name.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        super.verifyQuery(queryParam);

        List<String> pros = Lists.newArrayList("org", "costaccount", "currency", "startperiod", "endperiod",
            "materialgrpstd");
        boolean isPass = CalcRptHelper.verifyMustInput(queryParam, pros);
        if (!isPass) {
            getView().showTipNotification(ResManager.loadKDString("有必填内容未填写。", "PurDiffAllocRptPlugin_6",
                "macc-sca-report", new Object[0]));
            return false;
        }

        Set<String> selectSet = getSelectKeyHashSet(getModel().getDataEntity().getString("showkeycols"));
        if (selectSet.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择汇总依据。", "PurDiffAllocRptPlugin_7",
                "macc-sca-report", new Object[0]));
            return false;
        }

        PurDiffAllocParam pram = this.buildPurDiffAllocParam(this.getModel().getDataEntity());
        this.getQueryParam().getCustomParam().put(PurDiffAllocParam.class.getName(), pram);
        return true;
    }

    /**
     * When mergesame is on, repeated values in grouping columns are cleared for the rows of this
     * page. The grouping columns are the chosen summary columns plus a "num" column for each one
     * listed in PurDiffAllocSourceCf.ADD_NUM_FIELDS.
     */
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        if (CadEmptyUtils.isEmpty(rowData)) {
            return;
        }
        if (this.getModel().getDataEntity().getBoolean("mergesame")) {
            Set<String> selectSet =
                    getSelectKeyHashSet(getModel().getDataEntity().getString("showkeycols"));
            if (selectSet.isEmpty()) {
                // 汇总依据必选
                return;
            }

            // 同时处理字段对应的编号列
            for (String field : PurDiffAllocSourceCf.ADD_NUM_FIELDS) {
                // Example: if costcenter is chosen and listed in ADD_NUM_FIELDS, costcenternum is
                // merged too, so the code column stays aligned with the name column.
                if (selectSet.contains(field)) {
                    selectSet.add(field + "num");
                }
            }

            // 成本要素、子要素列不做相同值合并
            Set<String> needDelGroupCols = new HashSet<>(10);
            // Any column whose key starts with element or subelement is taken out, so cost
            // elements and sub-elements keep their value on every row.
            for (String col : selectSet) {
                if (col.startsWith("element") || col.startsWith("subelement")) {
                    needDelGroupCols.add(col);
                }
            }
            selectSet.removeAll(needDelGroupCols);

            ReportUtils.clearFileNameValue(selectSet.toArray(new String[0]), rowData,
                    selectSet.toArray(new String[0]));
        }
    }

    /**
     * Trims the common filter grid: a column is kept only when filterGrid accepts its field name.
     * The list is rebuilt and set back on the control.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FilterGrid filterGrid = this.getView().getControl("commonfs");
        List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();

        String fieldName = null;
        List<Map<String, Object>> cols = new ArrayList<>(filterColumns.size());
        for (Map<String, Object> info : filterColumns) {
            fieldName = (String)info.get("fieldName");
            if(filterGrid(fieldName)){
                cols.add(info);
            }
        }
        filterGrid.setFilterColumns(cols);
    }

    /**
     * Returns false, which drops the column, when the first dot-separated part of the field name
     * is in the set below. For example "org.name" is dropped and "material.number" is kept. The
     * set is rebuilt on every call.
     */
    private boolean filterGrid(String fieldName) {
        String[] split = fieldName.split("\\.");
        Set<String> unRemovedPros = new HashSet<>(16);
        unRemovedPros.add("org");
        unRemovedPros.add("costaccount");
        unRemovedPros.add("period");
        unRemovedPros.add("currency");
        unRemovedPros.add("costcenter");
        unRemovedPros.add("costcenternum");
        unRemovedPros.add("unit");
        unRemovedPros.add("materialgroup");
        unRemovedPros.add("productunit");
        unRemovedPros.add("auxpty");
        unRemovedPros.add("version");

        unRemovedPros.add("element");
        unRemovedPros.add("subelement");

        return !unRemovedPros.contains(split[0]);
    }

    /**
     * Copies the filter panel into a PurDiffAllocParam. Multi-value fields become id lists, or
     * null when the collection is null. Currency gives its id and both precisions only when set.
     * An empty difftypes gives an empty list, never null.
     */
    private PurDiffAllocParam buildPurDiffAllocParam(DynamicObject dataEntity) {
        PurDiffAllocParam param = new PurDiffAllocParam();
        param.setOrgIds(getDynValues(dataEntity, "org"));
        param.setCostaccountIds(getDynValues(dataEntity, "costaccount"));
        DynamicObject objDyn = dataEntity.getDynamicObject("currency");
        if(objDyn != null) {
            param.setCurrency(objDyn.getLong("id"));
            param.setAmtprecision(objDyn.getInt("amtprecision"));
            param.setPricePrecision(objDyn.getInt("priceprecision"));
        }

        param.setStartperiod(getDynId(dataEntity, "startperiod"));
        param.setEndperiod(getDynId(dataEntity, "endperiod"));
        param.setCostcenterIds(getDynValues(dataEntity, "fcostcenter"));
        param.setCostobjectIds(getDynValues(dataEntity, "fcostobject"));
        param.setProductIds(getDynValues(dataEntity, "fproduct"));
        param.setMaterialgrpstd(getDynId(dataEntity, "materialgrpstd"));
        param.setMatGroupIds(getDynValues(dataEntity, "mulmaterialgroup"));
        param.setMaterials(getDynValues(dataEntity, "materials"));

        param.setBizstatus(dataEntity.getString("fbizstatus"));
        String diffTypes = dataEntity.getString("difftypes");
        List<String> diffTypeList = null;
        if(StringUtils.isNotEmpty(diffTypes)) {
            // String.split drops trailing empty tokens, so "P,G," becomes [P, G], but unlike
            // getSelectKeyHashSet an empty token from a leading comma is kept.
            diffTypeList = Lists.newArrayList(diffTypes.split(","));
        }else{
            diffTypeList = Lists.newArrayList();
        }
        param.setDiffTypes(diffTypeList);
        return param;
    }

    /**
     * Id of a single basedata field, or null when it is unset.
     */
    private Long getDynId(DynamicObject dataEntity, String key) {
        DynamicObject objDyn = dataEntity.getDynamicObject(key);
        if(objDyn == null) {
            return null;
        }
        return objDyn.getLong("id");
    }

    /**
     * Ids of a multi-basedata field, read through each row's "fbasedataid" entry, in row order.
     */
    private List<Long> getDynValues(DynamicObject dataEntity, String key) {
        DynamicObjectCollection objDyns = dataEntity.getDynamicObjectCollection(key);
        if(objDyns == null) {
            return null;
        }
        return objDyns.stream().map(t -> t.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
    }
    /**
     * Keeps the period range ordered after one end is edited. When both are set and the start's
     * begin date is later than the end's, the field just edited wins. Example: start March, end
     * January, flag "begin" sets end to March; with flag "end" start becomes January.
     */
    public void setPeriodRange(String flag) {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        DynamicObject beginperiod = dataEntity.getDynamicObject("startperiod");
        DynamicObject endperiod = dataEntity.getDynamicObject("endperiod");
        if(beginperiod != null && endperiod != null) {
            if(beginperiod.getDate("begindate").compareTo(endperiod.getDate("begindate")) <= 0) {
                return;
            }

            if("begin".equals(flag)) {
                this.getModel().setValue("endperiod", beginperiod);
            } else if("end".equals(flag)) {
                this.getModel().setValue("startperiod", endperiod);
            }

        }
    }

    /**
     * Defaults the org to the login org only when that org passes the org-function check and the
     * permission check. It then defaults the cost account and refreshes the whole view; otherwise
     * the form is left empty.
     */
    private void initQueryInfo() {
        long currentOrgId = RequestContext.getOrCreate().getOrgId();
        boolean isAccount =  OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
        if(isAccount) {
            // 核算组织默认值
            if(!PermItemCheckHelper.isPerm(this.getBillEntityId(),
                "47150e89000000ac",
                getView().getFormShowParameter().getAppId(),
                currentOrgId)) {
                return ;
            }

           this.getModel().setValue("org", new Object[]{currentOrgId});
           this.setCostAccount();
           this.getView().updateView();
        }
    }

    /**
     * Picks default cost accounts for the selected orgs. From the enabled books per org it takes
     * the only book, or else the first main book. It clears the field when the picks have
     * different current periods or none is itemized. Example: org A has books 1 (main) and 2, org
     * B only book 3, giving [1, 3].
     */
    public void setCostAccount() {
        IDataModel model = this.getModel();
        DynamicObjectCollection org = (DynamicObjectCollection) model.getValue("org");
        if (CollectionUtils.isEmpty(org)) {
            this.getModel().setValue("costaccount", null);
            return;
        }
        Set<Long> orgIds = new HashSet<>();
        org.forEach(o -> orgIds.add(o.getDynamicObject("fbasedataid").getLong("id")));
        // 选择核算组织，默认带出当前核算组织下的主账簿；若只有一个账簿，自动默认带出该账簿
        DynamicObjectCollection costAccounts = getCostAccount(orgIds);
        Map<Long, DynamicObjectCollection> orgAndCostMap = new HashMap<>();
        for (DynamicObject costAccount : costAccounts) {
            // Groups enabled books by org so that the single-book and main-book rules are applied
            // per organisation.
            orgAndCostMap.computeIfAbsent(costAccount.getLong("orgid"), r -> new DynamicObjectCollection())
                    .add(costAccount);
        }

        List<Long> accountIds = new ArrayList<>();
        for (Map.Entry<Long, DynamicObjectCollection> entry : orgAndCostMap.entrySet()) {
            DynamicObjectCollection values = entry.getValue();
            // 同一核算组织若只有一个账簿，则默认带出
            if (values.size() == 1) {
                // A lone book is chosen whatever its main flag; an org with several books but no
                // main one contributes nothing.
                accountIds.add(values.get(0).getLong("accountid"));
            } else {
                // 同一核算组织的多个账簿中的主账簿，若有，则默认带出
                for (DynamicObject value : values) {
                    if (value.getBoolean("ismainaccount")) {
                        accountIds.add(value.getLong("accountid"));
                        break;
                    }
                }
            }
        }

        // 判断核算组织的当前期间是否相等
        QFilter orgQF = new QFilter("org", QCP.in, orgIds);
        QFilter costAccountQF = new QFilter("entry.costaccount", QCP.in, accountIds);

        // Reads the current period of each picked book under the selected orgs from the control
        // table.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cal_sysctrlentity",
                "id, entry.currentperiod AS currentperiod",
                new QFilter[] { orgQF, costAccountQF });
        // 所有核算组织的当前期间
        Set<Long> periods = new HashSet<>();
        if (!dynamicObjects.isEmpty()) {
            dynamicObjects.forEach(dynamicObject -> periods.add(dynamicObject.getLong("currentperiod")));
        }

        // No picked book, or picked books in different current periods (for example 101 and 102),
        // clears the field. A query with no rows leaves the period set empty and does not block.
        if (accountIds.isEmpty() || periods.size() > 1) {
            getModel().setValue("costaccount", null);
            return;
        }
        // 仅保留逐项结转方式的成本账簿
        Set<Long> costAccountIds = getCostAccountIds(orgIds);
        // 已带出的账簿中，是否有满足条件的
        Set<Long> collectIds = accountIds.stream().filter(costAccountIds::contains).collect(Collectors.toSet());

        // Only picks that are also itemized-reduction books survive. If none survive the field is
        // cleared, and currency and period are not recalculated.
        if (collectIds.isEmpty()) {
            getModel().setValue("costaccount", null);
            return;
        }
        // Currency and period are recalculated only after the books are written, because both read
        // costaccount from the model.
        model.setValue("costaccount", collectIds.toArray());
        this.getView().updateView("costaccount");

        // 设置币别和期间
        this.setCurrencyAndPeriod();
    }

    /**
     * Currency must run before period: setCurrency may clear costaccount, which setPeriod then
     * reads.
     */
    private void setCurrencyAndPeriod() {
        // 设置币别
        this.setCurrency();
        // 设置期间
        this.setPeriod();
    }

    /**
     * Derives the currency from the calculation policies of the chosen books and sets it only when
     * exactly one currency results. More than one currency warns and clears the books; a missing
     * policy or currency clears the currency.
     */
    public void setCurrency() {
        DynamicObjectCollection dynamicObjects = (DynamicObjectCollection)this.getModel().getValue("costaccount");
        if (dynamicObjects.isEmpty()) {
            this.getModel().setValue("currency", null);
            return;
        }
        Set<Long> calpolicys = new HashSet<>();
        for (DynamicObject row : dynamicObjects) {
            DynamicObject dynamicObject = row.getDynamicObject("fbasedataid").getDynamicObject("calpolicy");
            if (dynamicObject != null ) {
                calpolicys.add(dynamicObject.getLong("id"));
            }
        }
        if (calpolicys.isEmpty()) {
            this.getModel().setValue("currency", null);
            return;
        }
        Set<Long> currencyIds = new HashSet<>();
        DynamicObjectCollection objectCollection = QueryServiceHelper.query("cal_bd_calpolicy", "currency",new QFilter[] {
                new QFilter("id", QCP.in, calpolicys)
        });
        for (DynamicObject dynamicObject : objectCollection) {
            currencyIds.add(dynamicObject.getLong("currency"));
        }
        if (currencyIds.isEmpty()) {
            this.getModel().setValue("currency", null);
            return;
        }

        if (currencyIds.size() > 1) {
            this.getView().showTipNotification( ResManager.loadKDString("成本账簿币别不一致，请选择相同币别的成本账簿。", "PurDiffAllocRptPlugin_8",
                    "macc-sca-report", new Object[0]));
            // 清空已带出的账簿
            this.getModel().setValue("costaccount", null);
            this.getView().updateView("costaccount");
            return;
        }
        // Reached only with exactly one id in the set, so the first array element is that
        // currency.
        this.getModel().setValue("currency", currencyIds.toArray()[0]);
        this.getView().updateView("currency");
    }

    /**
     * Defaults start and end to the books' shared current period. Example: two books both at
     * period 101 set both fields to 101; periods 101 and 102 clear them. More than one period type
     * warns and clears; no matching row also clears.
     */
    public void setPeriod() {
        DynamicObjectCollection org = (DynamicObjectCollection)this.getModel().getValue("org");
        DynamicObjectCollection account = (DynamicObjectCollection)this.getModel().getValue("costaccount");
        Set<Long> orgIds = new HashSet<>();
        Set<Long> costAccountIds = new HashSet<>();
        org.forEach(o -> orgIds.add(o.getDynamicObject("fbasedataid").getLong("id")));
        account.forEach(c -> costAccountIds.add(c.getDynamicObject("fbasedataid").getLong("id")));
        // Empty orgs or books clear both periods before any query is made.
        if (orgIds.isEmpty() || costAccountIds.isEmpty()) {
            this.getModel().setValue("startperiod", null);
            this.getModel().setValue("endperiod", null);
            return;
        }
        // 期间，选择核算组织后，默认带出成本账簿的当前期间；若核算组织和成本账簿对应多个当前期间，则不带出该默认值
        QFilter orgQF = new QFilter("org", QCP.in, orgIds);
        QFilter costAccountQF = new QFilter("entry.costaccount", QCP.in, costAccountIds);

        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cal_sysctrlentity",
                "id,entry.calpolicy.periodtype as periodtype, entry.currentperiod AS currentperiod",
                new QFilter[] { orgQF, costAccountQF });
        // 没有或有多个当前期间时，不带出当前期间
        if (dynamicObjects.isEmpty()) {
            this.getModel().setValue("startperiod", null);
            this.getModel().setValue("endperiod", null);
        } else {
            // Current periods and period types are collected together because the type mismatch is
            // checked before the single-period case.
            Set<Long> periods = new HashSet<>(), periodTypes = Sets.newHashSetWithExpectedSize(4);
            for (DynamicObject dynamicObject : dynamicObjects) {
                periods.add(dynamicObject.getLong("currentperiod"));
                periodTypes.add(dynamicObject.getLong("periodtype"));
            }
            if(periodTypes.size() > 1) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("成本账簿期间类型不一致，请选择相同期间类型的成本账簿。", "PurDiffAllocRptPlugin_2",
                        "macc-sca-report", new Object[0]));
                // 清空
                this.getModel().setValue("startperiod", null);
                this.getModel().setValue("endperiod", null);
            } else if (periods.size() == 1) {
                this.getModel().setValue("startperiod", periods.toArray()[0]);
                this.getModel().setValue("endperiod", periods.toArray()[0]);
            } else {
                this.getModel().setValue("startperiod", null);
                this.getModel().setValue("endperiod", null);
            }

        }

        this.getView().updateView("startperiod");
        this.getView().updateView("endperiod");
    }

    /**
     * @Description 获取核算组织下已启用的成本账簿
     * @Param [orgIds]
     * @return kd.bos.dataentity.entity.DynamicObjectCollection
     */
    public DynamicObjectCollection getCostAccount(Set<Long> orgIds) {
        // Only entries whose isenabled flag is true are returned, one row per enabled book with
        // its org id, book id and main-book flag, as setCostAccount expects.
        QFilter accountorgQF = new QFilter("org", QCP.in, orgIds);
        QFilter enablestdtQF = new QFilter("entryentity.isenabled", QCP.equals, true);
        return QueryServiceHelper.query("sca_startstdcost",
                "org.id as orgid,entryentity.costaccount.id as accountid,entryentity.costaccount.ismainaccount as ismainaccount",
                new QFilter[] {accountorgQF, enablestdtQF});
    }

    /**
     * 获取成本账簿能设置的期间类型
     */
    public static QFilter getPeriodTypeFilter(String appNum, Set<Long> orgId, Set<Long> costAccountId) {
        // Returns the period-type filter for the period pickers, limited to the given app, orgs
        // and books. No matching row gives "periodtype > 0", which admits every positive type. One
        // type gives an "in" filter on it, and several types give null, which callers treat as a
        // mismatch.
        QFilter qfAppNum = new QFilter("appnum", "=", appNum);
        QFilter qfOrg = new QFilter("org", QCP.in, orgId);
        QFilter qfCostAccount = new QFilter("entryentity.costaccount", QCP.in, costAccountId);
        DynamicObjectCollection result = QueryServiceHelper.query("sca_startstdcost",
            "entryentity.calpolicy.periodtype periodtype", new QFilter[] {qfAppNum, qfOrg, qfCostAccount});
        if (result.isEmpty()) {
            return new QFilter("periodtype", ">", 0L);
        }

        Set<Long> periodTypeIds = new HashSet<>();
        for (DynamicObject row : result) {
            periodTypeIds.add(row.getLong("periodtype"));
        }
        // 成本账簿期间类型不一致
        if (periodTypeIds.size() > 1) {
            return null;
        }
        return new QFilter("periodtype", QCP.in, periodTypeIds);
    }

    /**
     * 根据已启用的账簿获取其中的最早的期间及其后的期间
     */
    private void getStartPeriodFilter(List<QFilter> qFilters,Set<Long> costAccountId) {
        // Adds "id >= earliest start period" across the given books, using the smallest
        // entry.startperiod id. Example: start periods 200 and 150 give id >= 150.
        QFilter filter = new QFilter("entry.costaccount", QCP.in, costAccountId);
        DynamicObjectCollection result = QueryServiceHelper.query("cal_sysctrlentity",
            "entry.startperiod.id startperiod,entry.currentperiod.id currentperiod", filter.toArray());
        if (result.isEmpty()) {
            // With no control rows the list gets an id = -1 filter, used here to match no period.
            qFilters.add(new QFilter("id", "=", -1L));
            return;
        }
        // 启用期间(所用账簿中)
        long startPeriod = result.get(0).getLong("startperiod");
        // Plain minimum scan; the first row seeds the value, so a single row yields its own start
        // period.
        for (DynamicObject dynamicObject : result) {
            long period = dynamicObject.getLong("startperiod");
            if (period < startPeriod) {
                startPeriod = period;
            }
        }
        // 当前期间（所用账簿中）
        long lastPeriod = result.get(0).getLong("currentperiod");
        for (DynamicObject dynamicObject : result) {
            long period = dynamicObject.getLong("currentperiod");
            if (period > lastPeriod) {
                lastPeriod = period;
            }
        }
        qFilters.add(new QFilter("id", ">=", startPeriod));
    }

    /**
     * @Description 先过滤已启用至少一个成本账簿的核算组织
     * @Param [hasPermAccountOrgIds]
     * @return java.util.Set<java.lang.Long>
     */
    private Set<Long> getStandCostOrgs(List<Long> hasPermAccountOrgIds) {
        // Keeps the permitted orgs that have at least one sca_startstdcost row for the sca app.
        // The ids come from those rows, so an org with several rows is still listed once.
        QFilter filter = new QFilter("org", "in", hasPermAccountOrgIds);
        filter.and("appnum", QCP.equals, "sca");
        Set<Long> orgSet = new HashSet<>(16);
        DynamicObjectCollection dynamicObjects =
            QueryServiceHelper.query("sca_startstdcost", "org", new QFilter[] {filter});
        if (dynamicObjects.isEmpty()) {
            // -1 stands in for "no org" so the caller's "in" filter is never built on an empty
            // set.
            orgSet.add(-1L);
            return orgSet;
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            orgSet.add(dynamicObject.getLong("org"));
        }
        return orgSet;
    }

    /**
     * @Description 获取核算组织下逐项结转方式的成本账簿
     * @Param [orgIds]
     * @return java.util.Set<java.lang.Long>
     */
    private Set<Long> getCostAccountIds(Set<Long> orgIds) {
        // Returns the ids of books set to ITEMIZED_REDUCT on the costaccounttabpage tab of
        // cad_sysparam for the given orgs. With no rows the set holds only -1, so "in" filters
        // built on it still have a value.
        Set<Long> costIds = new HashSet<>();
        QFilter filter = new QFilter("org", QCP.in, orgIds);
        filter.and("reductstrategy", QCP.equals, "ITEMIZED_REDUCT");
        filter.and("tab", QCP.equals, "costaccounttabpage");
        DynamicObjectCollection sysParams = QueryServiceHelper.query("cad_sysparam",
                "costaccount.id as costAccountId", new QFilter[] {filter});
        if (sysParams.isEmpty()) {
            costIds.add(-1L);
        }
        sysParams.forEach(s -> costIds.add(s.getLong("costAccountId")));
        return costIds;
    }

    /**
     * @Description 设置成本对象过滤
     * @Param [beforeF7SelectEvent]
     * @return void
     **/
    private void setCostObjectBeforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Limits cost objects to the selected orgs, and to the chosen cost centers when any are
        // selected. A business-status filter is added only for the values "A" or "B"; any other
        // status, including empty, adds none.
        ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        DynamicObject dataModel = this.getModel().getDataEntity();
        DynamicObjectCollection org = dataModel.getDynamicObjectCollection("org");
        DynamicObjectCollection costCenter = dataModel.getDynamicObjectCollection("fcostcenter");
        String bizstatus = dataModel.getString("fbizstatus");

        if (org.isEmpty()) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请先确认核算组织后再选择。", "PurDiffAllocRptPlugin_5",
                    "macc-sca-report", new Object[0]));
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        Set<Long> orgIds = new HashSet<>();
        org.forEach(o -> orgIds.add(o.getDynamicObject("fbasedataid").getLong("id")));
        QFilter filter = new QFilter("org", QCP.in, orgIds);

        if (!CollectionUtils.isEmpty(costCenter)) {
            Set<Long> centerId = new HashSet<>();
            costCenter.forEach(o -> centerId.add(o.getDynamicObject("fbasedataid").getLong("id")));
            filter.and(
                new QFilter("costcenter", QCP.in, centerId));
        }
        if ("A".equals(bizstatus) || "B".equals(bizstatus)) {
            filter.and(new QFilter("bizstatus", "=", bizstatus));
        }

        listShowParameter.getListFilterParameter().getQFilters().add(filter);
    }

    /**
     * The form model's entity name, used as the entity id in permission checks, cost-center
     * filtering and the query log.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    /**
     * Only the exportexcel operation is checked, and only when an org is selected: the user needs
     * the export permission item in every selected org, otherwise the operation is cancelled with
     * an error.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        DynamicObjectCollection org = (DynamicObjectCollection) this.getModel().getValue("org");
        if (CadEmptyUtils.isEmpty(org)) {
            return;
        }
        if ("exportexcel".equals(operateKey)) {
            boolean isPerm = PermItemCheckHelper.isAllPerm(getBillEntityId(), "4730fc9f000004ae",
                getView().getFormShowParameter().getAppId(), new HashSet<>(getDynValues(getModel().getDataEntity(), "org")));
            if (!isPerm) {
                this.getView().showErrorNotification(ResManager.loadKDString("无“引出”权限，请联系管理员。", "PurDiffAllocRptPlugin_9",
                        "macc-sca-report", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * Writes a "query succeeded" operation log entry with the current request context and model
     * after each completed query.
     */
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        String opType = ResManager.loadKDString("查询", "PurDiffAllocRptPlugin_10", "macc-sca-report", new Object[0]);
        String checkType = ResManager.loadKDString("查询成功", "PurDiffAllocRptPlugin_11", "macc-sca-report", new Object[0]);
        WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, getBillEntityId(), this.getModel());
    }
}
