/*
 * Drives the filter panel of a report plugin: it narrows each F7 pick list, cascades clears and
 * defaults as fields change, checks the panel before a query, and hands the query side a
 * DiffResultCompParam built from the panel. The fields depend on each other in a fixed order:
 * organizations first, then cost accounts, from which currency and the start and end periods are
 * derived. Material group standard, material groups and materials form a second chain. All shared
 * state lives in the form model, which every handler reads and writes back through setValue. After
 * a query, rows can have summary columns handed on for merging, export is checked against a
 * permission item, and a business log entry is written.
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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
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
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.core.ReportDataHandle;
import kd.bplat.scmc.report.core.tpl.IFilter;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PermItemCheckHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.ReportUtils;
import kd.macc.cad.common.utils.WriteLogUtils;
import kd.macc.sca.common.helper.MatBaseDataFilterHelper;
import kd.macc.sca.report.restore.model.DiffResultCompParam;
import kd.macc.sca.report.restore.model.PurDiffAllocRptConstant;
import kd.macc.sca.report.restore.query.DiffResultCompRptSourceCf;

/**
 * <p>
 * 差异结果对比表
 * </p>
 */
public class DiffResultCompRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
    /**
     * Looked up once per plugin instance from the service factory; only afterQuery uses it, to
     * write the business log.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);

    /**
     * Wires the pick-list filters. The org, cost account, cost center and cost object controls get
     * this plugin as listener, so their lists are shaped in beforeF7Select, while the other
     * controls each get a lambda. The cost center is registered twice, here and with the lambda
     * further down. beforeF7Select has no branch for it, so only the lambda adds its filters.
     */
    @Override
    public void registerListener(EventObject e) {
        // Keeps the base report plugin's own registration before the listeners below are added.
        super.registerListener(e);

        BasedataEdit orgs = this.getControl("org");
        orgs.addBeforeF7SelectListener(this);
        BasedataEdit costaccount = this.getControl("costaccount");
        costaccount.addBeforeF7SelectListener(this);
        BasedataEdit costcenter = this.getControl("fcostcenter");// 成本中心
        costcenter.addBeforeF7SelectListener(this);

        BasedataEdit fcostobject = this.getControl("fcostobject");// 成本对象
        fcostobject.addBeforeF7SelectListener(this);

        // 成本账簿未选择前，阻止选择期间
        BasedataEdit beginPeriod = this.getControl("startperiod");
        // Runs before the start period list opens. It needs at least one org and one cost account
        // and cancels with a tip otherwise. It then restricts periods to the single period type
        // shared by the chosen accounts, and to ids no lower than the accounts' earliest start
        // period.
        beginPeriod.addBeforeF7SelectListener(evt -> {
            // Multi-select basedata values come back as link rows whose real record sits under
            // fbasedataid, which is why every id here is read one level down.
            DynamicObjectCollection org = (DynamicObjectCollection)this.getModel().getValue("org");
            if (org.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。",
                        "DiffResultCompRptPlugin_0", "macc-sca-report", new Object[0]));
                evt.setCancel(true);
                return;
            }
            DynamicObjectCollection costAccount = (DynamicObjectCollection)this.getModel().getValue("costaccount");
            if (CadEmptyUtils.isEmpty(costAccount)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。",
                        "DiffResultCompRptPlugin_1", "macc-sca-report", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // Sets drop duplicates, so one org appearing twice yields one id.
            Set<Long> orgIdSet = new HashSet<>();
            org.forEach(o -> {
                orgIdSet.add(o.getDynamicObject("fbasedataid").getLong("id"));
            });
            Set<Long> accountIdSet = new HashSet<>();
            costAccount.forEach(c -> {
                accountIdSet.add(c.getDynamicObject("fbasedataid").getLong("id"));
            });
            // This is the filter list the list form will apply, so adding to it in place narrows
            // the rows the user can pick.
            ListFilterParameter filterParameter = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            //设置期间类型过滤，期间类型不一致时阻止选择
            QFilter filter = getPeriodTypeFilter(getView().getFormShowParameter().getAppId(), orgIdSet, accountIdSet);
            // A null filter is how getPeriodTypeFilter reports that the chosen accounts use more
            // than one period type, so the pick is cancelled rather than shown without a type
            // condition.
            if (filter == null) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "成本账簿期间类型不一致，请选择相同期间类型的成本账簿。",
                        "DiffResultCompRptPlugin_2", "macc-sca-report", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // The type filter and the lower bound added next stay in the list as separate entries.
            qFilters.add(filter);
            //设置期间过滤：不早于最早的开始期间
            getStartPeriodFilter(qFilters,accountIdSet);
        });

        //结束期间
        BasedataEdit endPeriod = this.getControl("endperiod");
        // Same checks and filters as the start period list. The end list is therefore also bounded
        // below by the accounts' earliest start period, not by the start period already chosen.
        // setPeriodRange keeps start before end when either value changes.
        endPeriod.addBeforeF7SelectListener(evt -> {
            DynamicObjectCollection org = (DynamicObjectCollection)this.getModel().getValue("org");
            if (org.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。",
                        "DiffResultCompRptPlugin_0", "macc-sca-report", new Object[0]));
                evt.setCancel(true);
                return;
            }
            DynamicObjectCollection costAccount = (DynamicObjectCollection)this.getModel().getValue("costaccount");
            if (CadEmptyUtils.isEmpty(costAccount)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。",
                        "DiffResultCompRptPlugin_1", "macc-sca-report", new Object[0]));
                evt.setCancel(true);
                return;
            }
            Set<Long> orgIdSet = new HashSet<>();
            org.forEach(o -> {
                orgIdSet.add(o.getDynamicObject("fbasedataid").getLong("id"));
            });
            Set<Long> accountIdSet = new HashSet<>();
            costAccount.forEach(c -> {
                accountIdSet.add(c.getDynamicObject("fbasedataid").getLong("id"));
            });
            ListFilterParameter filterParameter = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            //设置期间类型过滤，期间类型不一致时阻止选择
            QFilter filter = getPeriodTypeFilter(getView().getFormShowParameter().getAppId(), orgIdSet, accountIdSet);
            if (filter == null) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "成本账簿期间类型不一致，请选择相同期间类型的成本账簿。",
                        "DiffResultCompRptPlugin_2", "macc-sca-report", new Object[0]));
                evt.setCancel(true);
                return;
            }
            qFilters.add(filter);
            //设置期间过滤：不早于最早的开始期间
            getStartPeriodFilter(qFilters,accountIdSet);
        });

        // 物料 基础资料前过滤事件
        BasedataEdit materials = this.getControl("materials");
        // Shapes the material list. It needs an org and a material group standard and always adds
        // the base material filter for the chosen orgs. Except in the one case tested below, it
        // also adds a filter on the ids of materials classified under the chosen groups of that
        // standard.
        materials.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // Ids are collected before the emptiness check. On an empty collection the loop does
            // nothing and the check below cancels.
            DynamicObjectCollection org = getModel().getDataEntity().getDynamicObjectCollection("org");
            Set<Long> orgIds = new HashSet<>();
            org.forEach(o -> {
                orgIds.add(o.getDynamicObject("fbasedataid").getLong("id"));
            });
            if (org.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "请先选择核算组织。", "DiffResultCompRptPlugin_0", "macc-sca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            DynamicObject materialGrpStdObj = (DynamicObject)this.getModel().getValue("materialgrpstd");
            if (materialGrpStdObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "请先选择物料分类标准。", "DiffResultCompRptPlugin_3", "macc-sca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            ListShowParameter listFormShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = listFormShowParameter.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            // The helper takes a list, so the id set is copied into one.
            qFilters.add(MatBaseDataFilterHelper.getBaseFilter(new ArrayList<>(orgIds)));
            DynamicObject materialGroupStandard = (DynamicObject)this.getModel().getValue("materialgrpstd");
            DynamicObjectCollection mulmaterialGroup =
                    (DynamicObjectCollection)this.getModel().getValue("mulmaterialgroup");
            // The classification filter is skipped only when no group is selected and the standard
            // has that one fixed id. If any group is selected, or the standard is any other one
            // even with no groups, the filter is added and the helper receives the possibly empty
            // group collection.
            if (!(CollectionUtils.isEmpty(mulmaterialGroup)
                    && materialGroupStandard.getLong("id") == 730148448254487552L)) {
                // 按物料分类过滤物料
                QFilter classifiedMaterialIdFilter = new QFilter("id", "in",
                        MaterialGroupHelper.getClassifiedMaterialId(mulmaterialGroup, false, materialGroupStandard));
                qFilters.add(classifiedMaterialIdFilter);
            }
        });

        // 物料分类标准 基础资料前过滤事件
        BasedataEdit materialgrpstd = this.getControl("materialgrpstd");
        // Limits the material group standards offered to the ids returned for the chosen orgs by
        // the remote master data standard service.
        materialgrpstd.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObjectCollection org = getModel().getDataEntity().getDynamicObjectCollection("org");
            List<Long> orgIds = new ArrayList<>();
            org.forEach(o -> {
                orgIds.add(o.getDynamicObject("fbasedataid").getLong("id"));
            });
            if (org.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "请先选择核算组织。", "DiffResultCompRptPlugin_0", "macc-sca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // The service is called by name through the dispatch helper, with the material entity
            // key, the org ids and a true flag. Its result is cast to a set of ids without a
            // check, so the service must return that type.
            Set<Long> ids = (Set<Long>)DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService",
                    "getGroupStandardByOrgs", new Object[]{"bd_material", orgIds, Boolean.TRUE});
            QFilter idFilter = new QFilter("id", "in", ids);
            ListShowParameter listFormShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = listFormShowParameter.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            // The id set becomes an in-filter on the standard list.
            qFilters.add(idFilter);
        });

        // 物料分类 基础资料前过滤事件
        MulBasedataEdit mulmaterialgroup = this.getControl("mulmaterialgroup");
        // Shapes the material group list. Unlike the materials list, it checks the standard before
        // the org, and the tip for a missing org uses its own resource key.
        mulmaterialgroup.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject materialgrpstdObj = (DynamicObject)this.getModel().getValue("materialgrpstd");
            DynamicObjectCollection org = getModel().getDataEntity().getDynamicObjectCollection("org");// 组织
            List<Long> orgIds = new ArrayList<>();
            org.forEach(o -> {
                orgIds.add(o.getDynamicObject("fbasedataid").getLong("id"));
            });
            if (materialgrpstdObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "请先选择物料分类标准。", "DiffResultCompRptPlugin_3", "macc-sca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            if (org.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "请选择核算组织。", "DiffResultCompRptPlugin_4", "macc-sca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // Here the same remote service returns a ready QFilter for the groups of the chosen
            // standard under the chosen orgs, and the filter is added unchanged.
            QFilter serviceResponse =
                    (QFilter)DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService",
                            "getGroupByOrgs", new Object[]{"bd_material", orgIds, materialgrpstdObj.getPkValue(), true});
            ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
            qFilters.add(serviceResponse);
            // Besides the filter, the org ids and the standard id also go to the list form as the
            // custom parameters useOrgs and groupStandard.
            Map<String, Object> params = new HashMap<>(2);
            params.put("useOrgs", orgIds);
            listShowParameter.setCustomParams(params);
            listShowParameter.setCustomParam("groupStandard", materialgrpstdObj.getPkValue());
            listShowParameter.setF7ClickByFilter(false); // 去除使用组织信息前过滤，避免UseOrgs前过滤产生影响
        });

        // 成本中心过滤
        BasedataEdit costCenterInput = this.getControl("fcostcenter");
        // Shapes the cost center list. For each chosen org it asks CostCenterHelper for a filter
        // and ORs them, so a center of any chosen org is offered. For example, orgs A and B give
        // filter(A) OR filter(B).
        costCenterInput.addBeforeF7SelectListener(evt -> {
            DynamicObjectCollection org = (DynamicObjectCollection)this.getModel().getValue("org");
            // With no org there is nothing to build the filter from, so the pick is cancelled.
            if (org.isEmpty()){
                this.getView().showTipNotification(ResManager.loadKDString("请先确认核算组织后再选择。",
                        "DiffResultCompRptPlugin_5", "macc-sca-report", new Object[0]));
                evt.setCancel(true);
            } else{
                Set<Long> orgIdSet = new HashSet<>();
                org.forEach(o -> {
                    orgIdSet.add(o.getDynamicObject("fbasedataid").getLong("id"));
                });
                QFilter qfId = null;
                // qfId stays null only if the helper returned null for every org, which is why it
                // is null-checked before it is added.
                for (Long orgId : orgIdSet){
                    QFilter costCenterIdFilter = CostCenterHelper.getCostCenterByMultFactoryForList(orgId, null,
                            getView().getFormShowParameter().getAppId(),getBillEntityId());
                    if (qfId!= null){
                        qfId = qfId.or(costCenterIdFilter);
                    }else {
                        qfId = costCenterIdFilter;
                    }
                }
                ListFilterParameter filterParameter = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();
                //只展示职能类型编码为4的成本中心
                QFilter qfNumber = new QFilter("orgduty.number", "=", "4");
                List<QFilter> qFilters = filterParameter.getQFilters();
                if (qfId != null){
                    qFilters.add(qfId);
                }
                // The duty number condition is added as its own entry, so it is in place even when
                // no org filter came back.
                qFilters.add(qfNumber);
            }
        });
    }

    /**
     * Handles the controls registered with this instance in registerListener. Org ids are gathered
     * up front for every case, though the org branch itself does not use them. A control with no
     * branch, such as the cost center, gets no filter here.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        DynamicObjectCollection org = this.getModel().getDataEntity().getDynamicObjectCollection("org");
        Set<Long> orgIds = new HashSet<>();
        org.forEach(o -> {
            orgIds.add(o.getDynamicObject("fbasedataid").getLong("id"));
        });

        switch (name) {
            // Org list: start from the orgs for which the user holds the given permission item in
            // this app, then keep only those that have a sca_startstdcost row under app sca.
            case "org":
                /*
                 * 核算组织
                 */
                // 查询有权限的核算组织Ids
                List<Long> hasPermAccountOrgIds =
                        OrgHelper.getHasPermAccountOrgIdsByPermItem(this.getBillEntityId(),
                                this.getView().getFormShowParameter().getAppId(),
                                "47150e89000000ac");
                // 过滤出有标准成本核算方案的组织
                Set<Long> orgs = getStandCostOrgs(hasPermAccountOrgIds);
                // getStandCostOrgs returns {-1} rather than an empty set when no org qualifies, so
                // this in-filter always has at least one value.
                QFilter idFilter = new QFilter("id", QCP.in, orgs);
                listShowParameter.getListFilterParameter().getQFilters().add(idFilter);
                // With 51 qualifying orgs, for instance, the include-all-subordinates parameter is
                // not set at all.
                if (orgs.size() <= 50) { // 组织数量不超过50时才包含所有下级
                    listShowParameter.setCustomParam("isIncludeAllSub", true);
                }
                break;

            // Cost account list: it needs an org first, then offers only accounts returned by
            // getCostAccountIds for those orgs, which is {-1} when none qualify.
            case "costaccount":
                // 针对核算组织过滤成本账簿
                if (org.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "请先选择核算组织。", "DiffResultCompRptPlugin_0", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // 只显示还原策略为分项还原的成本账簿
                listShowParameter.getListFilterParameter().getQFilters()
                        .add(new QFilter("id", QCP.in, getCostAccountIds(orgIds)));
                break;
            // Cost object filtering has its own method because it combines org, cost center and
            // business status.
            case "fcostobject":
                setCostObjectBeforeF7Select(beforeF7SelectEvent);
                break;
        }
    }

    /**
     * When the report is opened with a hpParam custom parameter, this parses it as JSON into
     * DiffResultCompParam. It then presets org, cost account, currency and both periods from it
     * before the view is bound.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String openParamStr = (String)fsp.getCustomParam("hpParam");
        if (!CadEmptyUtils.isEmpty(openParamStr)) {
            DiffResultCompParam param =
                    SerializationUtils.fromJsonString(openParamStr, DiffResultCompParam.class);
            // Org is written before the fields that depend on it. propertyChanged clears cost
            // account, currency and periods on an org change, so writing them first would lose
            // them if the model raises that event here.
            this.getModel().setValue("org", param.getOrgIds().toArray());
            this.getModel().setValue("costaccount", param.getCostaccountIds().toArray());
            this.getModel().setValue("currency", param.getCurrency());
            this.getModel().setValue("endperiod", param.getEndperiod());
            this.getModel().setValue("startperiod", param.getStartperiod());
        }
    }

    /**
     * Takes one of three paths. Opened with hpParam: apply the column settings and run the search
     * at once. No hpParam but an org already present: leave the panel as it is. Otherwise the
     * panel is fresh, so a default org is tried and the column and quantity settings are applied
     * from the stored values.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        FormShowParameter fsp = this.getView().getFormShowParameter();
        String openParamStr = (String)fsp.getCustomParam("hpParam");
        // The values preset in beforeBindData are already in the model, so the search runs on them
        // directly.
        if (!CadEmptyUtils.isEmpty(openParamStr)) {
            String selectKeyVal = this.getModel().getDataEntity().getString("showkeycols");
            // 显示可选字段
            this.showColSet(selectKeyVal);
            ReportFilter filter = this.getControl("reportfilterap");
            filter.search(); // 带参数打开时直接查询
            // Returns here so the default-org logic below cannot overwrite the preset values.
            return;
        } else {
            DynamicObjectCollection org = this.getModel().getDataEntity().getDynamicObjectCollection("org");
            if (!org.isEmpty()) {
                return;
            }
        }

        // Reached only when no hpParam was given and no org is set.
        this.initQueryInfo();
        String selectKeyVal = this.getModel().getDataEntity().getString("showkeycols");
        this.showColSet(selectKeyVal);
        this.showQty(getModel().getDataEntity().getString("difftypes"));
    }

    /**
     * Cascades a field change to the fields that depend on it, so values chosen under an old
     * selection do not survive into a query.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyname = e.getProperty().getName();
        // Only the first change is read, and only the showkeycols and difftypes branches use it.
        Object newValue = e.getChangeSet()[0].getNewValue();

        switch (propertyname) {
            // An org change invalidates everything chosen for the old orgs, so account, currency,
            // periods, cost centers and cost objects are cleared. setCostAccount then picks new
            // default accounts and, through them, currency and periods.
            case "org":
                this.getModel().setValue("costaccount", null);
                this.getModel().setValue("currency", null);
                this.getModel().setValue("startperiod", null);
                this.getModel().setValue("endperiod", null);
                this.getModel().setValue("fcostcenter", null);
                this.getModel().setValue("fcostobject", null);
                this.setCostAccount();

                break;
            case "costaccount":
                // 成本账簿改变带出币别及期间
                this.setCurrencyAndPeriod();
                break;
            case "showkeycols":
                // 根据汇总依据设置字段显示
                this.showColSet(newValue);
                break;
            case "difftypes":
                //设置差异数量列的显示
                this.showQty(newValue);
                break;
            // The flag tells setPeriodRange which side was just edited, so the other side is the
            // one overwritten when start ends up after end.
            case "startperiod":
                this.setPeriodRange("begin");
                break;
            case "endperiod":
                this.setPeriodRange("end");
                break;
            // Groups and materials were filtered by the old standard, so both are cleared.
            case "materialgrpstd":
                this.getModel().setValue("mulmaterialgroup", null);
                this.getModel().setValue("materials", null);
                break;
            // The material list was filtered by the old groups, so the chosen materials are
            // cleared.
            case "mulmaterialgroup":
                this.getModel().setValue("materials", null);
                break;
            // Cost objects are filtered by business status in setCostObjectBeforeF7Select, so the
            // current choice is dropped.
            case "fbizstatus":
                this.getModel().setValue("fcostobject", null);
                break;
        }
    }

    /**
     * Keeps the quantity column selection in line with the chosen difference types. For each of
     * the thirteen type codes it adds or removes that type's five columns in the current
     * showqtycols set and leaves other entries untouched. It then writes the set back and
     * refreshes the field. Example: difftypes "G,H" adds the five orddiff and the five invoicediff
     * columns, and removes the columns of every other code.
     */
    private void showQty(Object newValue) {

        String selectKey = (String)newValue;
        Set<String> diffCol = getSelectKeyHashSet(selectKey);
        String showQtyCols = this.getModel().getDataEntity().getString("showqtycols");
        Set<String> showQtyCol = getSelectKeyHashSet(showQtyCols);

        this.dealDiffQtyFieldSelect("P", diffCol, showQtyCol);
        this.dealDiffQtyFieldSelect("Q", diffCol, showQtyCol);
        this.dealDiffQtyFieldSelect("S", diffCol, showQtyCol);
        this.dealDiffQtyFieldSelect("R", diffCol, showQtyCol);
        this.dealDiffQtyFieldSelect("M", diffCol, showQtyCol);
        this.dealDiffQtyFieldSelect("G", diffCol, showQtyCol);
        this.dealDiffQtyFieldSelect("H", diffCol, showQtyCol);
        this.dealDiffQtyFieldSelect("K", diffCol, showQtyCol);
        this.dealDiffQtyFieldSelect("C", diffCol, showQtyCol);
        this.dealDiffQtyFieldSelect("T", diffCol, showQtyCol);

        this.dealDiffQtyFieldSelect("X", diffCol, showQtyCol);
        this.dealDiffQtyFieldSelect("W", diffCol, showQtyCol);
        this.dealDiffQtyFieldSelect("Y", diffCol, showQtyCol);
        StringBuilder sb = new StringBuilder();
        // The joined value keeps a trailing comma and follows the set's iteration order, for
        // example "a,b,". getSelectKeyHashSet drops the empty token when the value is read back.
        for (String field : showQtyCol) {
            sb.append(field).append(",");
        }
        this.getModel().setValue("showqtycols", sb.toString());
        this.getView().updateView("showqtycols"); // 刷新数量列选择
    }

    /**
     * Mutates showQtyCol in place. A type's five column keys are its field suffix with the
     * prefixes start, curr, end, comp and total, so G yields startorddiff through totalorddiff.
     */
    private void dealDiffQtyFieldSelect(String difftype, Set<String> diffCol, Set<String> showQtyCol) {
        String field = getDiffField(difftype);
        // A code without a suffix is ignored and leaves the set as it was.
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
     * Maps a one-letter difference type code to the suffix of its quantity columns. Every one of
     * the thirteen codes passed by showQty has a branch, and any other code gives null.
     */
    private String getDiffField(String difftype) {
        String field = null;
        switch (difftype) {
            case "G":
                field = "orddiff";
                break;
            case "H":
                field = "invoicediff";
                break;
            case "K":
                field = "feediff";
                break;
            case "M":
                field = "stdcostupamt";
                break;
            case "P":
                field = "diffqty";
                break;
            case "Q":
                field = "madediff";
                break;
            case "R":
                field = "unjoindiffamt";
                break;
            case "S":
                field = "madeupamt";
                break;
            case "T":
                field = "otherdiff";
                break;
            case "C":
                field = "falldiff";
                break;
            case "X":
                field = "reservediffx";
                break;
            case "W":
                field = "reservediffw";
                break;
            case "Y":
                field = "reservediffy";
                break;
        }

        return field;
    }

    /**
     * Applies the summary keys in showkeycols to the panel. Material filters are enabled only when
     * material or materialgroup is a key. A costobject key swaps the product filter for the cost
     * object and business status filters. A material-related key without material forces material
     * into the keys.
     */
    private void showColSet(Object newValue) {

        String selectKey = (String)newValue;
        Set<String> selectSet = getSelectKeyHashSet(selectKey);

        // 过滤物料相关信息显示
        boolean isdetail = selectSet.contains("material") || selectSet.contains("materialgroup");

        this.getView().setEnable(isdetail, "materialgrpstd");// 物料分类标准
        this.getView().setEnable(isdetail, "mulmaterialgroup");// 物料分类
        this.getView().setEnable(isdetail, "materials");// 物料

        // Only groups and materials are cleared. The standard keeps its value, which matters
        // because verifyQuery requires it.
        if (!isdetail) {
            this.getModel().setValue("mulmaterialgroup", null);
            this.getModel().setValue("materials", null);
        }

        // 过滤成本对象字段显示
        boolean iscostobject = selectSet.contains("costobject");
        // Cost object and product are shown as alternatives, and whichever one is hidden has its
        // value cleared.
        if (iscostobject) {
            this.getView().setVisible(Boolean.TRUE, "fcostobject", "fbizstatus");
            this.getView().setVisible(Boolean.FALSE, "fproduct");

            this.getModel().setValue("fproduct", null);
        } else {
            this.getView().setVisible(Boolean.FALSE, "fcostobject", "fbizstatus");
            this.getView().setVisible(Boolean.TRUE, "fproduct");

            this.getModel().setValue("fcostobject", null);
            this.getModel().setValue("fbizstatus", null);
        }

        // Becomes true when any key from PurDiffAllocRptConstant.materialField is chosen without
        // material itself.
        boolean isneedSelMaterial = false;
        if (!selectSet.contains("material")) {
            for (String field : PurDiffAllocRptConstant.materialField) {
                if (selectSet.contains(field)) {
                    isneedSelMaterial = true;
                }
            }
        }

        // Writing showkeycols back may raise propertyChanged and re-enter this method. On that
        // pass material is already present, so nothing is written again.
        if (isneedSelMaterial) {
            selectSet.add("material");
            this.setShowCol(selectSet);
        }

    }

    /**
     * Returns the column keys of the report configuration's big table columns in configuration
     * order, keeping those the filter accepts; a null filter keeps every column. processRowData
     * depends on that order.
     */
    public static List<String> filterBigtableCols(ReportConf conf, IFilter<BigTableColConf> filter) {
        List<BigTableColConf> bigTableColConf = conf.getBigTableColConf();
        List<String> fsCol = new ArrayList<>(10);
        for (BigTableColConf colConf : bigTableColConf) {
            if (filter == null) {
                fsCol.add(colConf.getCol());
                continue;
            }
            if (filter.filter(colConf)) {
                fsCol.add(colConf.getCol());
            }
        }
        return fsCol;
    }

    /**
     * Joins the keys with a trailing comma in set iteration order, so {material, costcenter}
     * becomes "material,costcenter," or the reverse, and stores the result in showkeycols.
     */
    private void setShowCol(Set<String> selectSet) {
        StringBuilder sb = new StringBuilder();
        for (String field : selectSet) {
            sb.append(field).append(",");
        }
        this.getModel().setValue("showkeycols", sb.toString());
    }

    /**
     * Parses a comma list into a new mutable set that callers may add to or remove from. Null or
     * empty input gives an empty set, never null.
     */
    private Set<String> getSelectKeyHashSet(String selectKey) {
        Set<String> selectSet = null;
        if (!StringUtils.isEmpty(selectKey)) {
            // Example: ",a,,b," splits into "", "a", "", "b" because split drops only trailing
            // empty tokens. The set then holds "", "a" and "b" until the empty token is removed,
            // leaving {a, b}.
            selectSet = new HashSet<>(Arrays.asList(selectKey.split(",")));
            selectSet.remove("");
        } else {
            selectSet = new HashSet<>(10);
        }
        return selectSet;
    }

    /**
     * Runs before each query and checks three things in turn: the required fields, then at least
     * one summary key, then builds the query parameter object. Returning false stops the query
     * after the user has seen a tip.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        super.verifyQuery(queryParam);
        List<String> pros = Lists.newArrayList("org", "costaccount", "currency", "startperiod", "endperiod",
                "materialgrpstd");
        // 如果有未选择项，就不允许进行查询
        boolean isPass = CalcRptHelper.verifyMustInput(queryParam, pros);
        if (!isPass) {
            this.getView().showTipNotification(ResManager.loadKDString("有必填内容未填写。",
                    "DiffResultCompRptPlugin_6", "macc-sca-report", new Object[0]));
            return false;
        }
        // Uses the same parsing as elsewhere, so a value made only of commas counts as no summary
        // key.
        Set<String> selectSet = getSelectKeyHashSet(getModel().getDataEntity().getString("showkeycols"));
        if (selectSet.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择汇总依据。",
                    "DiffResultCompRptPlugin_7", "macc-sca-report", new Object[0]));
            return false;
        }

        // Built only after the checks pass, so the parameter carries every required value.
        DiffResultCompParam pram = this.buildDiffResultCompParam(getModel().getDataEntity());
        // Stored in the custom parameters of the plugin's query parameter, keyed by
        // DiffResultCompParam's fully qualified class name.
        getQueryParam().getCustomParam().put(DiffResultCompParam.class.getName(), pram);

        return true;

    }

    /**
     * When mergesame is checked, passes the rows to ReportUtils.clearFileNameValue together with
     * the chosen summary columns that come before the first element column in the report
     * configuration, plus their num companions. Without mergesame, rows or a configuration, the
     * rows are left as they are.
     */
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        if (CadEmptyUtils.isEmpty(rowData)) {
            return;
        }
        if (getModel().getDataEntity().getBoolean("mergesame")) {
            Set<String> selectSet = getSelectKeyHashSet(getModel().getDataEntity().getString("showkeycols"));
            ReportConf reportConf = ReportDataHandle.loadReportConf(this.getBillEntityId());
            if (reportConf != null) {
                List<String> confs = filterBigtableCols(reportConf, null);
                List<String> needClearCols = new ArrayList<>(10);
                boolean isDown = false;
                // Walks in configuration order. Once a key containing element is met, that column
                // and every later one are excluded. Example: configured costcenter, material,
                // element1, costobject with keys {material, costcenter, costobject} gives
                // costcenter and material.
                for (String conf : confs) {
                    if (conf.contains("element")) {
                        isDown = true;
                    }
                    // 只处理element列之前的汇总列
                    if (!isDown && selectSet.contains(conf)) {
                        needClearCols.add(conf);
                    }
                }
                if (!needClearCols.isEmpty()) {
                    // 对应的num字段一并处理
                    for (String field : DiffResultCompRptSourceCf.ADD_NUM_FIELDS) {
                        // A field from DiffResultCompRptSourceCf.ADD_NUM_FIELDS that is being
                        // cleared brings its companion with a num suffix, such as materialnum for
                        // material if material is listed there. The loop runs over the constant,
                        // so growing needClearCols inside it is allowed.
                        if (needClearCols.contains(field)) {
                            needClearCols.add(field + "num");
                        }
                    }
                    // The same column array is passed as both of the utility's column arguments.
                    ReportUtils.clearFileNameValue(needClearCols.toArray(new String[0]), rowData,
                            needClearCols.toArray(new String[0]));
                }
            }
        }

    }

    /**
     * Trims the common filter grid. A column whose field name's first segment is in filterGrid's
     * set is dropped, and the remaining columns are set back on the grid.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FilterGrid filterGrid = this.getView().getControl("commonfs");
        List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
        List<Map<String, Object>> cols = new ArrayList<>(filterColumns.size());
        String fieldName = null;
        for (Map<String, Object> info : filterColumns) {
            fieldName = (String)info.get("fieldName");
            if (this.filterGrid(fieldName)) {
                cols.add(info);
            }
        }
        filterGrid.setFilterColumns(cols);
    }

    /**
     * 字段不在下列集合中时保留在通用过滤中
     */
    private boolean filterGrid(String fieldName) {
        // Only the segment before the first dot is compared, so costcenter.number is dropped like
        // costcenter while material.number is kept.
        String[] split = fieldName.split("\\.");
        // The set is rebuilt on every call, once for each grid column.
        Set<String> unRemovedPros = new HashSet<>(16);
        unRemovedPros.add("org");
        unRemovedPros.add("costaccount");
        unRemovedPros.add("period");// 期间
        unRemovedPros.add("currency");// 币别
        unRemovedPros.add("costcenter");// 成本中心
        unRemovedPros.add("costcenternum");// 成本中心编码
        unRemovedPros.add("unit");
        unRemovedPros.add("materialgroup");// 物料分类
        unRemovedPros.add("productunit");
        unRemovedPros.add("auxpty");// 辅助属性
        unRemovedPros.add("version");
        unRemovedPros.add("isunallocdiff");

        // True means keep the column; a name without a dot is compared whole.
        return !unRemovedPros.contains(split[0]);
    }

    /**
     * 构建差异结果对比表查询参数
     *
     * @param dataEntity
     * @return
     */
    private DiffResultCompParam buildDiffResultCompParam(DynamicObject dataEntity) {
        // Copies each panel field into the parameter. An unset single field becomes a null id, and
        // a multi field becomes an id list that is empty when nothing is chosen.
        DiffResultCompParam param = new DiffResultCompParam();

        param.setOrgIds(getDynValues(dataEntity, "org"));
        param.setCostaccountIds(getDynValues(dataEntity, "costaccount"));
        // Without a currency, the currency id and both precisions keep the parameter's defaults.
        DynamicObject objDyn = dataEntity.getDynamicObject("currency");
        if (objDyn != null) {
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
        param.setDisplayUnallocDiff(dataEntity.getBoolean("displayunallocdiff"));//是否展示未分配差异
        List<String> diffTypeList=null;
        // Difference types become a list in entered order, so "G,H" gives [G, H]. Unlike
        // getSelectKeyHashSet, a leading empty token is kept, so ",G" gives ["", G]. An empty
        // string gives an empty list, never null.
        if(StringUtils.isNotEmpty(diffTypes)) {
            diffTypeList = Lists.newArrayList(diffTypes.split(","));
        }else{
            diffTypeList = Lists.newArrayList();
        }
        param.setDiffTypes(diffTypeList);
        return param;
    }

    /**
     * Returns the id of a single basedata field, or null when the field is empty.
     */
    private Long getDynId(DynamicObject dataEntity, String key) {
        DynamicObject objDyn = dataEntity.getDynamicObject(key);
        if (objDyn == null) {
            return null;
        }
        return objDyn.getLong("id");
    }

    /**
     * Returns the ids of a multi basedata field, read from each link row's fbasedataid. It gives
     * null only when the model returns no collection, and an empty list when none is chosen.
     */
    private List<Long> getDynValues(DynamicObject dataEntity, String key) {
        DynamicObjectCollection objDyns = dataEntity.getDynamicObjectCollection(key);
        if (objDyns == null) {
            return null;
        }
        return objDyns.stream().map(t -> t.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
    }

    /**
     * 设置开始期间和结束期间查询范围，开始期间晚于结束期间时用刚修改的期间覆盖另一个期间
     */
    public void setPeriodRange(String flag) {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        DynamicObject beginperiod = dataEntity.getDynamicObject("startperiod");
        DynamicObject endperiod = dataEntity.getDynamicObject("endperiod");
        // Both periods must be set; otherwise nothing is adjusted.
        if (beginperiod == null || endperiod == null) {
            return;
        }
        // Periods are ordered by their begindate, and equal dates count as valid. Example: start
        // March and end January after editing start sets end to March; after editing end, the same
        // dates set start to January.
        if (beginperiod.getDate("begindate").compareTo(endperiod.getDate("begindate")) <= 0) {
            return; // 开始期间不晚于结束期间
        } else { // 开始期间晚于结束期间
            // The overwrite may raise propertyChanged for the other field. That run finds equal
            // dates and returns without changing anything.
            if ("begin".equals(flag)) {
                // 修改了开始期间
                this.getModel().setValue("endperiod", beginperiod);
            } else if ("end".equals(flag)) {
                // 修改了结束期间
                this.getModel().setValue("startperiod", endperiod);
            }
        }
    }

    /**
     * 如果当前组织为核算组织且当前用户有权限，则带出当前组织，并设置成本账簿
     */
    private void initQueryInfo() {
        // The request's current org becomes the default only if it passes the org function check
        // with code 10 and the user holds, under the app number from AppIdHelper, the same
        // permission item used for the org list.
        long currentOrgId = RequestContext.getOrCreate().getOrgId();
        boolean isAccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
        if (isAccount && PermItemCheckHelper.isPerm(this.getBillEntityId(), "47150e89000000ac",
                AppIdHelper.getCurAppNumAndDefaultSca(this.getView()), currentOrgId)) {
            // setCostAccount is called right after, so accounts, currency and periods follow the
            // default org. updateView then refreshes the whole panel.
            this.getModel().setValue("org", new Object[]{currentOrgId});
            this.setCostAccount();
            this.getView().updateView();
        }
    }

    /**
     * 带出成本账簿
     */
    public void setCostAccount() {
        // Picks one default cost account per org among those with enabled standard cost. They are
        // kept only if they share one current period and have itemized reduction. Example: org A
        // with accounts 1 (main) and 2 and org B with only 3 give [1, 3]; with one shared period
        // and getCostAccountIds returning {1, 5}, only account 1 is set.
        IDataModel model = this.getModel();
        DynamicObjectCollection org = (DynamicObjectCollection)model.getValue("org");// 组织
        // With no org there is nothing to look up, so the account is cleared.
        if (CollectionUtils.isEmpty(org)) {
            this.getModel().setValue("costaccount", null);
            return;
        }
        Set<Long> orgIds = new HashSet<>();
        org.forEach(o -> {
            orgIds.add(o.getDynamicObject("fbasedataid").getLong("id"));
        });

        // The rows carry the orgid, accountid and ismainaccount aliases selected in
        // getCostAccount.
        DynamicObjectCollection costAccounts = getCostAccount(orgIds);

        Map<Long, DynamicObjectCollection> orgAndCostMap = new HashMap<>();
        for (DynamicObject costAccount : costAccounts) {
            orgAndCostMap.computeIfAbsent(costAccount.getLong("orgid"), r -> new DynamicObjectCollection())
                    .add(costAccount);
        }

        List<Long> accountIds = new ArrayList<>();
        for (Map.Entry<Long, DynamicObjectCollection> entry : orgAndCostMap.entrySet()) {
            DynamicObjectCollection values = entry.getValue();
            // An org with exactly one account takes it, main or not. With several, the first main
            // one wins, and an org with no main account contributes nothing.
            if (values.size() == 1) {
                accountIds.add(values.get(0).getLong("accountid"));
            } else {
                for (DynamicObject value : values) {
                    if (value.getBoolean("ismainaccount")) {
                        accountIds.add(value.getLong("accountid"));
                        break;
                    }
                }
            }
        }

        // 最后需要验证成本账簿期间是否一致
        QFilter orgQF = new QFilter("org", "in", orgIds);
        // Reads the current period of the chosen accounts from cal_sysctrlentity rows of the
        // chosen orgs.
        QFilter costAccountQF = new QFilter("entry.costaccount", "in", accountIds);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cal_sysctrlentity",
                "id, entry.currentperiod AS currentperiod", new QFilter[]{orgQF, costAccountQF});

        Set<Long> periods = new HashSet<>();
        if (!dynamicObjects.isEmpty()) {
            dynamicObjects.forEach(dynamicObject -> periods.add(dynamicObject.getLong("currentperiod")));
        }
        // More than one distinct current period clears the account. No control rows leave the set
        // empty and pass this check, as does exactly one period.
        if (accountIds.isEmpty() || periods.size() > 1) {
            this.getModel().setValue("costaccount", null);
        } else {
            // 只保留还原策略为分项还原的成本账簿
            Set<Long> costAccountIds = getCostAccountIds(orgIds);
            // Intersects the picks with the itemized reduction accounts. getCostAccountIds returns
            // {-1} when none exist, which matches no picked account and leads to the clear below.
            Set<Long> collectIds = accountIds.stream().filter(costAccountIds::contains).collect(Collectors.toSet());
            if (collectIds.isEmpty()) {
                this.getModel().setValue("costaccount", null);
                return;
            }
            // Currency and periods are derived only on this path.
            model.setValue("costaccount", collectIds.toArray());
            this.getView().updateView("costaccount");
            // 设置币别及期间
            this.setCurrencyAndPeriod();
        }
    }

    /**
     * 设置币别及期间
     */
    private void setCurrencyAndPeriod() {
        // Currency runs first because a currency mismatch clears the cost account, and setPeriod
        // then finds no account and clears both periods.
        this.setCurrency();
        this.setPeriod();
    }

    /**
     * 设置币别
     */
    public void setCurrency() {
        // Derives one currency from the calculation policies of the chosen accounts. No policies
        // or no currency rows clear the currency. Several distinct currencies show a tip and clear
        // the accounts instead, and exactly one is set.
        DynamicObjectCollection dynamicObjects = (DynamicObjectCollection)this.getModel().getValue("costaccount");
        if (dynamicObjects.isEmpty()) {
            this.getModel().setValue("currency", null);
        } else {
            Set<Long> calpolicys = new HashSet<>();
            for (DynamicObject row : dynamicObjects) {
                // An account without a policy is skipped and adds nothing.
                DynamicObject dynamicObject = row.getDynamicObject("fbasedataid").getDynamicObject("calpolicy");
                if (dynamicObject != null) {
                    calpolicys.add(dynamicObject.getLong("id"));
                }
            }
            if (calpolicys.isEmpty()) {
                this.getModel().setValue("currency", null);
                return;
            }
            Set<Long> currencyIds = new HashSet<>();

            // Several accounts may share one policy, and several policies may share one currency;
            // the sets collapse both cases to distinct ids.
            DynamicObjectCollection objectCollection = QueryServiceHelper.query("cal_bd_calpolicy", "currency",
                    new QFilter[]{new QFilter("id", "in", calpolicys)});
            for (DynamicObject dynamicObject : objectCollection) {
                currencyIds.add(dynamicObject.getLong("currency"));
            }
            if (currencyIds.isEmpty()) {
                this.getModel().setValue("currency", null);
            } else if (currencyIds.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "成本账簿币别不一致，请选择相同币别的成本账簿。", "DiffResultCompRptPlugin_8",
                        "macc-sca-report", new Object[0]));
                this.getModel().setValue("costaccount", null);
                this.getView().updateView("costaccount");
            } else {
                // Since the set has size 1, toArray()[0] is its only element.
                this.getModel().setValue("currency", currencyIds.toArray()[0]);
                this.getView().updateView("currency");
            }
        }

    }

    /**
     * 设置开始期间和结束期间
     */
    public void setPeriod() {
        // Sets both periods to the single current period shared by the chosen accounts under the
        // chosen orgs. Mixed period types give a tip and clear both. Several current periods or no
        // control rows also clear both. Example: accounts 1 and 3 both at period P give start P
        // and end P.
        DynamicObjectCollection org = (DynamicObjectCollection)this.getModel().getValue("org");// 组织
        DynamicObjectCollection account = (DynamicObjectCollection)this.getModel().getValue("costaccount");// 成本账簿

        Set<Long> orgIds = new HashSet<>();
        Set<Long> costAccountIds = new HashSet<>();
        org.forEach(o -> {
            orgIds.add(o.getDynamicObject("fbasedataid").getLong("id"));
        });
        account.forEach(c -> {
            costAccountIds.add(c.getDynamicObject("fbasedataid").getLong("id"));
        });

        // If either id set is empty there is nothing to look up, and the view is not refreshed on
        // this path.
        if (orgIds.isEmpty() || costAccountIds.isEmpty()) {
            this.getModel().setValue("startperiod", null);
            this.getModel().setValue("endperiod", null);
        } else {
            QFilter orgQF = new QFilter("org", "in", orgIds);
            QFilter costAccountQF = new QFilter("entry.costaccount", "in", costAccountIds);
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cal_sysctrlentity",
                    "id,entry.calpolicy.periodtype as periodtype, entry.currentperiod AS currentperiod",
                    new QFilter[]{orgQF, costAccountQF});
            if (dynamicObjects.isEmpty()) {
                this.getModel().setValue("startperiod", null);
                this.getModel().setValue("endperiod", null);
            } else {
                Set<Long> periods = new HashSet<>();
                Set<Long> periodTypes = Sets.newHashSetWithExpectedSize(4);

                for (DynamicObject dynamicObject : dynamicObjects) {
                    periods.add(dynamicObject.getLong("currentperiod"));
                    periodTypes.add(dynamicObject.getLong("periodtype"));
                }

                // Period type is checked before current period, so mixed types get the tip even
                // when the current periods also differ.
                if (periodTypes.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "成本账簿期间类型不一致，请选择相同期间类型的成本账簿。", "DiffResultCompRptPlugin_2",
                            "macc-sca-report", new Object[0]));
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
            // Refreshes both period fields after whichever branch above ran.
            this.getView().updateView("startperiod");
            this.getView().updateView("endperiod");
        }
    }

    /**
     * 获取已启用标准成本的成本账簿
     *
     * @param orgIds
     * @return
     */
    public DynamicObjectCollection getCostAccount(Set<Long> orgIds) {
        // Each enabled entry in the sca_startstdcost rows of the orgs yields one row with orgid,
        // accountid and ismainaccount, the aliases setCostAccount reads.
        QFilter accountorgQF = new QFilter("org", "in", orgIds);
        QFilter enablestdtQF = new QFilter("entryentity.isenabled", "=", Boolean.TRUE); // 取已启用的标准成本
        return QueryServiceHelper.query("sca_startstdcost",
                "org.id as orgid,entryentity.costaccount.id as accountid,entryentity.costaccount.ismainaccount as ismainaccount",
                new QFilter[]{accountorgQF, enablestdtQF});
    }

    /**
     * 设置期间类型过滤器
     *
     * @param appNum        应用编码
     * @param orgId         核算组织Id集合
     * @param costAccountId 成本账簿Id集合
     */
    public static QFilter getPeriodTypeFilter(String appNum, Set<Long> orgId, Set<Long> costAccountId) {
        // Collects the policy period types of the given accounts from sca_startstdcost rows of the
        // given app and orgs. No rows give periodtype > 0, one type gives an in-filter on it, and
        // several give null, which the period lambdas treat as a mismatch. Example: types T1 and
        // T1 give periodtype in {T1}, while T1 and T2 give null.
        QFilter qfAppNum = new QFilter("appnum", QCP.equals, appNum);
        QFilter qfOrg = new QFilter("org", QCP.in, orgId);
        QFilter qfCostAccount = new QFilter("entryentity.costaccount", QCP.in, costAccountId);
        DynamicObjectCollection result =
                QueryServiceHelper.query("sca_startstdcost", "entryentity.calpolicy.periodtype periodtype",
                        new QFilter[]{qfAppNum, qfOrg, qfCostAccount});
        if (result.isEmpty()) {
            // Without rows there is no type to compare, so the list is limited only to a positive
            // period type.
            return new QFilter("periodtype", QCP.large_than, 0L);
        }
        Set<Long> periodTypeIds = new HashSet<>();
        for (DynamicObject row : result) {
            periodTypeIds.add(row.getLong("periodtype"));
        }

        if (periodTypeIds.size() > 1) {
            return null;
        }
        return new QFilter("periodtype", QCP.in, periodTypeIds);
    }

    /**
     * 设置期间过滤器
     *
     * @param qFilters    期间过滤器
     * @param costAccount 成本账簿Id集合
     */
    private void getStartPeriodFilter(List<QFilter> qFilters, Set<Long> costAccount) {
        // Matches control rows by account only, not by org. The lower bound is the smallest
        // startperiod id among them, compared numerically as ids.
        QFilter filter = new QFilter("entry.costaccount", QCP.in, costAccount);
        DynamicObjectCollection result = QueryServiceHelper.query("cal_sysctrlentity",
                "entry.startperiod.id startperiod,entry.currentperiod.id currentperiod", filter.toArray());
        // With no rows, the list is narrowed to id -1 instead of being left open.
        if (result.isEmpty()) {
            qFilters.add(new QFilter("id", QCP.equals, -1L));
            return;
        }
        //取最小的开始期间
        long startPeriod = result.get(0).getLong("startperiod");
        // Example: rows with start ids 100 and 90 give the bound id >= 90.
        for (DynamicObject dynamicObject : result) {
            long period = dynamicObject.getLong("startperiod");
            if (period < startPeriod) {
                startPeriod = period;
            }
        }
        //取最大的当前期间
        long lastPeriod = result.get(0).getLong("currentperiod");
        for (DynamicObject dynamicObject : result) {
            long period = dynamicObject.getLong("currentperiod");
            if (period > lastPeriod) {
                lastPeriod = period;
            }
        }
        qFilters.add(new QFilter("id", QCP.large_equals, startPeriod));
    }

    /**
     * 查询"设置标准成本方案"中有标准成本方案的组织
     *
     * @param hasPermAccountOrgIds 核算组织Ids
     * @return
     */
    private Set<Long> getStandCostOrgs(List<Long> hasPermAccountOrgIds) {
        // Returns the permitted orgs that have any sca_startstdcost row with app number sca.
        // Duplicate rows collapse in the set.
        QFilter filter = new QFilter("org", QCP.in, hasPermAccountOrgIds);
        filter.and("appnum", QCP.equals, "sca");
        Set<Long> orgSet = new HashSet<>(16);

        DynamicObjectCollection dynamicObjects =
                QueryServiceHelper.query("sca_startstdcost", "org", new QFilter[]{filter});
        // When nothing matches, the set holds only -1 rather than being empty, so the caller's
        // in-filter still gets a value.
        if (dynamicObjects.isEmpty()) {
            orgSet.add(-1L);
            return orgSet;
        }

        for (DynamicObject dynamicObject : dynamicObjects) {
            orgSet.add(dynamicObject.getLong("org"));
        }

        return orgSet;
    }

    /**
     * 查询还原策略为分项还原的成本账簿
     *
     * @param orgIds 核算组织
     * @return
     */
    private Set<Long> getCostAccountIds(Set<Long> orgIds) {
        // Returns the accounts of the given orgs whose cad_sysparam row on the costaccounttab page
        // has reduction strategy ITEMIZED_REDUCT. The cost account list and setCostAccount both
        // use it.
        Set<Long> costIds = new HashSet<>();
        QFilter filter = new QFilter("org", QCP.in, orgIds);
        filter.and("reductstrategy", QCP.equals, "ITEMIZED_REDUCT"); // 分项还原
        filter.and("tab", QCP.equals, "costaccounttabpage"); // 成本账簿
        DynamicObjectCollection sysParams =
                QueryServiceHelper.query("cad_sysparam", "costaccount.id as costAccountId", new QFilter[]{filter});
        // With no rows the result is {-1}, and the forEach below adds nothing.
        if (sysParams.isEmpty()) {
            costIds.add(-1L);
        }
        sysParams.forEach(s -> costIds.add(s.getLong("costAccountId")));

        return costIds;
    }

    /**
     * 设置成本对象的前置过滤
     *
     * @param beforeF7SelectEvent
     */
    private void setCostObjectBeforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Builds one filter for the cost object list: org in the chosen orgs, cost center in the
        // chosen centers when any are chosen, and business status equal to the chosen one when it
        // is A or B. Example: orgs {1}, no center and status A give org in {1} and bizstatus = A.
        ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        DynamicObject dataModel = this.getModel().getDataEntity();
        DynamicObjectCollection org = dataModel.getDynamicObjectCollection("org");// 核算组织
        DynamicObjectCollection costCenter = dataModel.getDynamicObjectCollection("fcostcenter");// 成本中心
        String bizstatus = dataModel.getString("fbizstatus");// 业务状态

        if (org.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "请先确认核算组织后再选择。", "DiffResultCompRptPlugin_5", "macc-sca-report", new Object[0]));
            beforeF7SelectEvent.setCancel(true);
            return;
        }

        Set<Long> orgIds = new HashSet<>();
        org.forEach(o -> {
            orgIds.add(o.getDynamicObject("fbasedataid").getLong("id"));
        });

        QFilter filter = new QFilter("org", "in", orgIds);
        if (!CollectionUtils.isEmpty(costCenter)) {
            Set<Long> centerId = new HashSet<>();
            costCenter.forEach(o -> {
                centerId.add(o.getDynamicObject("fbasedataid").getLong("id"));
            });
            filter.and(new QFilter("costcenter", QCP.in, centerId));
        }

        // Any other status, including an empty one, adds no status condition.
        if ("A".equals(bizstatus) || "B".equals(bizstatus)) {
            filter.and(new QFilter("bizstatus", QCP.equals, bizstatus));
        }
        listShowParameter.getListFilterParameter().getQFilters().add(filter);
    }

    /**
     * 获取当前单据标识
     *
     * @return
     */
    protected String getBillEntityId() {
        // Returns the data entity type name of this form's model. It serves as the entity key for
        // permission checks, report configuration loading, cost center filters and logging.
        return this.getView().getModel().getDataEntityType().getName();
    }

    // 权限控制
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the exportexcel operation is checked; every other operation passes.
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        DynamicObjectCollection org =
                (DynamicObjectCollection)this.getModel().getValue("org");// 组织信息
        // Without an org there is nothing to check permission against, so the operation continues.
        if (CadEmptyUtils.isEmpty(org)) {
            return; // 未选择组织时不做校验
        }
        // isAllPerm receives the set of every selected org id. A false result cancels the export
        // with an error.
        if ("exportexcel".equals(operateKey) && !PermItemCheckHelper.isAllPerm(this.getBillEntityId(), "4730fc9f000004ae",
                this.getView().getFormShowParameter().getAppId(),
                new HashSet<>(getDynValues(this.getModel().getDataEntity(), "org")))) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("无“引出”权限，请联系管理员。",
                            "DiffResultCompRptPlugin_9", "macc-sca-report", new Object[0]));
            args.setCancel(true);
            return;
        }
    }


    /**
     * After each query, writes a business log entry with localized operation and result texts. It
     * passes the log service field, the current request context, the entity key and the model.
     */
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        //业务日志增加
        String opType = ResManager.loadKDString("查询", "DiffResultCompRptPlugin_10",
                "macc-sca-report", new Object[0]);
        String checkType = ResManager.loadKDString("查询成功", "DiffResultCompRptPlugin_11",
                "macc-sca-report", new Object[0]);
        WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, getBillEntityId(), getModel());
    }
}
