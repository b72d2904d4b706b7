/*
 * Runs the query form of a cost-reduction item report. It narrows each lookup field to records
 * that fit the chosen cost accounts and organizations, and it keeps dependent fields (accounting
 * organization, currency, period, production and storage organizations, material filters) in step
 * as the user edits. On binding, initData may default the organization from the request context
 * and then derive cost account, currency and period from it. A change of cost accounts passes
 * through currency, period-type and reduction-dimension checks, each of which reverts the field to
 * its old value on failure; the dimension check also writes the "need_prdorg_cache" and
 * "need_storg_cache" page-cache flags that later decide whether production and storage
 * organizations are shown and auto-filled. verifyQuery packs the form into a CostReductionRptParam
 * stored in the query's custom parameters, afterQuery writes an operation log, and export
 * operations are cancelled without the required permission.
 */
package kd.macc.sca.report.reduction;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.PermItemCheckHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;
import kd.macc.sca.common.helper.MatBaseDataFilterHelper;

/**
 * 成本还原分项表查询插件
 *
 */
public class CostReductionItemFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
    /**
     * Service used by afterQuery to write one operation-log entry per query; obtained once when
     * the plugin instance is created.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);

    /**
     * Routes the F7 lookup of each listed multi-select or base data control to beforeF7Select on
     * this plugin, where filters are added per field key; a lookup not registered here gets no
     * filtering from this plugin.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        MulBasedataEdit costaccount = this.getControl("mulcostaccount");
        costaccount.addBeforeF7SelectListener(this);
        MulBasedataEdit prdorg = this.getControl("mulprdorg");
        prdorg.addBeforeF7SelectListener(this);
        MulBasedataEdit storageorgunit = this.getControl("mulstorageorgunit");
        storageorgunit.addBeforeF7SelectListener(this);
        MulBasedataEdit period = this.getControl("mulperiod");
        period.addBeforeF7SelectListener(this);
        BasedataEdit materialgrpstd = this.getControl("materialgrpstd");
        materialgrpstd.addBeforeF7SelectListener(this);
        MulBasedataEdit mulmaterialtype = this.getControl("mulmaterialtype");
        mulmaterialtype.addBeforeF7SelectListener(this);
        MulBasedataEdit mulmaterial = this.getControl("mulmaterial");
        mulmaterial.addBeforeF7SelectListener(this);
        MulBasedataEdit mulproduct = this.getControl("mulproduct");
        mulproduct.addBeforeF7SelectListener(this);
    }

    /**
     * Entity name of the form's data model, passed as the permission subject when resolving the
     * accounting organizations the user may access.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    /**
     * Adds filters to the lookup list being opened, chosen by the field key. Every branch except
     * cost account and the two material branches cancels the lookup with a tip until a cost
     * account is chosen, while the material-type and material branches instead require a
     * classification standard. Filters are appended to the list's existing QFilter list, so they
     * combine with whatever the list already holds.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
        // Current selections are read once up front; most branches map orgObjs ("mulorg") to ids,
        // so an empty organization selection gives them an empty id list.
        DynamicObjectCollection costAccounts = this.getModel().getDataEntity().getDynamicObjectCollection("mulcostaccount");
        DynamicObjectCollection orgObjs = this.getModel().getDataEntity().getDynamicObjectCollection("mulorg");
        List<Long> orgList = new ArrayList<>();
        switch (name) {
            case "mulcostaccount":
                // Cost accounts are limited to enabled ones whose owning accounting organization
                // is one the user holds permission on for this form and app.
                List<Long> permOrgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
                qFilters.add(StartCostHelper.getUseEnabledCostAccountIdsFilter(permOrgIds, AppIdHelper.getCurAppNumAndDefaultSca(this.getView())));
                break;
            case "mulprdorg":
                if (CadEmptyUtils.isEmpty(costAccounts)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。",
                            "CostReductionItemFormPlugin_2", "macc-sca-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Each multi-select row points at its base data record through "fbasedataid"; the
                // same mapping to ids recurs for every multi-select field in this class.
                orgList = orgObjs.stream().map((r) -> {
                    return r.getDynamicObject("fbasedataid").getLong("id");
                }).collect(Collectors.toList());
                Iterator<Long> iterator = orgList.iterator();
                Set<Long> prdOrgSet = new HashSet<>(4);
                while (iterator.hasNext()) {
                    Long orgId = iterator.next();
                    // Gathers, for each selected accounting organization, the organizations
                    // reached through relation codes "10" to "04", with the includeSelf argument
                    // set to true; the set merges duplicates when two organizations lead to the
                    // same target.
                    List<Long> productOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04", orgId, true);
                    prdOrgSet.addAll(productOrgs);
                }
                qFilters.add(new QFilter("id", "in", prdOrgSet));
                break;
            case "mulstorageorgunit":
                if (CadEmptyUtils.isEmpty(costAccounts)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。",
                            "CostReductionItemFormPlugin_2", "macc-sca-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Storage organizations are derived from the chosen production organizations when
                // there are any, otherwise from the accounting organizations, so picking
                // production organizations narrows this list.
                DynamicObjectCollection prdorg = this.getModel().getDataEntity().getDynamicObjectCollection("mulprdorg");
                orgList = orgObjs.stream().map((r) -> {
                    return r.getDynamicObject("fbasedataid").getLong("id");
                }).collect(Collectors.toList());
                Set<Long> pdorgSet = prdorg.stream().map((r) -> {
                    return r.getDynamicObject("fbasedataid").getLong("id");
                }).collect(Collectors.toSet());
                Set<Long> stOrgs = new HashSet<>();
                if (!CadEmptyUtils.isEmpty(pdorgSet)) {
                    for (Long pdorg : pdorgSet) {
                        //生产组织所对应的所有库存组织
                        List<Long> stOrglist = OrgUnitServiceHelper.getAllToOrg("04", "05", pdorg, true);
                        stOrgs.addAll(stOrglist);
                    }

                } else {
                    for (Long orgId : orgList) {
                        //核算组织所对应的所有库存组织
                        List<Long> stOrglist = OrgUnitServiceHelper.getAllToOrg("10", "05", orgId, true);
                        stOrgs.addAll(stOrglist);
                    }
                }
                qFilters.add(new QFilter("id", "in", stOrgs));
                break;
            case "mulperiod":
                if (CadEmptyUtils.isEmpty(costAccounts)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。",
                            "CostReductionItemFormPlugin_2", "macc-sca-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // getUsePeriodFilter fills these three sets as out-parameters; TreeSet keeps them
                // sorted so first() and last() give the extreme ids.
                TreeSet<Long> minSet = new TreeSet<>();
                TreeSet<Long> maxSet = new TreeSet<>();
                Set<Long> periodTypeSet = new HashSet<>();
                List<Long> costAccountIds = costAccounts.stream().map((p) -> {
                    return p.getDynamicObject("fbasedataid").getLong("id");
                }).collect(Collectors.toList());
                this.getUsePeriodFilter(costAccountIds, periodTypeSet, minSet, maxSet);
                // Accounts on more than one period type cannot share one period list, so the
                // lookup is cancelled instead of offering periods of mixed types.
                if (periodTypeSet.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("核算期间类型不一致，请选择相同核算期间类型的成本账簿。",
                            "CostReductionItemFormPlugin_3", "macc-sca-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                // Example: two accounts with start periods 101 and 105 and current periods 110 and
                // 108 give minSet {101,105} and maxSet {108,110}, so ids from 101 through 110 are
                // allowed. With no system control rows the range is skipped and only the
                // period-type filter, on an empty set, is added.
                QFilter filters = new QFilter("periodtype", "in", periodTypeSet);
                if (!minSet.isEmpty()) {
                    filters.and(new QFilter("id", ">=", minSet.first()));
                    filters.and(new QFilter("id", "<=", maxSet.last()));
                }
                qFilters.add(filters);
                break;
            case "mulproduct":
                if (CadEmptyUtils.isEmpty(costAccounts)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。",
                            "CostReductionItemFormPlugin_2", "macc-sca-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                orgList = orgObjs.stream().map((r) -> {
                    return r.getDynamicObject("fbasedataid").getLong("id");
                }).collect(Collectors.toList());
                // Product choices are scoped to the selected accounting organizations through the
                // shared material base data filter.
                QFilter matOrgFilter = MatBaseDataFilterHelper.getBaseFilter(orgList);
                qFilters.add(matOrgFilter);
                listShowParameter.setF7ClickByFilter(false);
                break;
            case "materialgrpstd":
                if (CadEmptyUtils.isEmpty(costAccounts)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。",
                            "CostReductionItemFormPlugin_2", "macc-sca-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                orgList = orgObjs.stream().map((r) -> {
                    return r.getDynamicObject("fbasedataid").getLong("id");
                }).collect(Collectors.toList());
                // The base data service returns the ids of the material classification standards
                // available to the selected organizations; the result is cast to a Set and used as
                // an id filter.
                Set<Long> ids = (Set) DispatchServiceHelper.invokeBizService("bd", "bd",
                        "IMasterDataStandardService", "getGroupStandardByOrgs",
                        new Object[]{"bd_material", orgList, Boolean.TRUE});
                qFilters.add(new QFilter("id", "in", ids));
                break;
            case "mulmaterialtype":
                // Material groups depend on the classification standard, not on cost accounts, so
                // this branch checks the standard instead.
                DynamicObject materialgrpstd = (DynamicObject) this.getModel().getValue("materialgrpstd");
                if (materialgrpstd == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。",
                            "CostReductionItemFormPlugin_4", "macc-sca-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                orgList = orgObjs.stream().map((r) -> {
                    return r.getDynamicObject("fbasedataid").getLong("id");
                }).collect(Collectors.toList());
                // The service builds a ready-made filter for material groups under the chosen
                // standard that the selected organizations may use.
                QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd",
                        "IMasterDataStandardService", "getGroupByOrgs",
                        new Object[]{"bd_material", orgList, materialgrpstd.getPkValue(), true});
                qFilters.add(serviceResponse);

                // The opened list form receives the use organizations and the chosen standard as
                // custom parameters alongside the filter.
                Map<String, Object> params = new HashMap(2);
                params.put("useOrgs", orgList);
                listShowParameter.setCustomParams(params);
                listShowParameter.setCustomParam("groupStandard", materialgrpstd.getPkValue());

                listShowParameter.setF7ClickByFilter(false);

                break;
            case "mulmaterial":
                DynamicObject materialgrpstd_mul = (DynamicObject) this.getModel().getValue("materialgrpstd");
                if (materialgrpstd_mul == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。",
                            "CostReductionItemFormPlugin_4", "macc-sca-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                orgList = orgObjs.stream().map((r) -> {
                    return r.getDynamicObject("fbasedataid").getLong("id");
                }).collect(Collectors.toList());

                Map<String, Object> params_mul = new HashMap(2);
                params_mul.put("useOrgs", orgList);
                listShowParameter.setCustomParams(params_mul);

                // A classification filter is added when material groups are chosen, or when the
                // chosen standard's id differs from the fixed id in the condition; otherwise
                // materials are limited only by the organization parameter.
                DynamicObjectCollection mulmaterialtype = (DynamicObjectCollection) this.getModel().getValue("mulmaterialtype");
                if (!CollectionUtils.isEmpty(mulmaterialtype) || (materialgrpstd_mul != null && materialgrpstd_mul.getLong("id") != 730148448254487552L)) {
                    QFilter classifiedMaterialIdFilter = new QFilter("id", "in", MaterialGroupHelper.getClassifiedMaterialId(mulmaterialtype, false, materialgrpstd_mul));
                    qFilters.add(classifiedMaterialIdFilter);
                }
                listShowParameter.setF7ClickByFilter(false);

                break;
        }
    }

    /**
     * Fills caller-supplied sets from the system control rows of the given cost accounts: each row
     * adds its period type, start period and current period. The sets only grow, so callers pass
     * fresh ones; repeated values collapse and an empty result leaves them untouched.
     */
    public void getUsePeriodFilter(List<Long> costAccountIds, Set<Long> periodTypeSet, TreeSet<Long> minSet, TreeSet<Long> maxSet) {
        DynamicObjectCollection periodObjs = PeriodHelper.getSysCtrlEntity(costAccountIds);
        if (!periodObjs.isEmpty()) {
            Iterator<DynamicObject> periodIter = periodObjs.iterator();

            while (periodIter.hasNext()) {
                DynamicObject obj = periodIter.next();
                periodTypeSet.add(obj.getLong("periodtype"));
                minSet.add(obj.getLong("startperiod"));
                maxSet.add(obj.getLong("currentperiod"));
            }
        }

    }

    /**
     * initData runs before binding so the default organization, cost account, currency and period
     * are in the model when the form is first shown; the storage organization and the two
     * cost-view options start hidden.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.initData();
        this.getView().setVisible(Boolean.FALSE, new String[]{"mulstorageorgunit", "viewtransincost", "viewpurcost"});
    }

    /**
     * Lets the query run only when the six listed fields are filled, as judged by CalcRptHelper.
     * On success the parameter is built from the current model and stored in the query's custom
     * parameters under CostReductionRptParam's full class name.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        List<String> pros = Lists.newArrayList(new String[]{"mulcostaccount", "mulorg", "qcurrency", "mulperiod", "mulproduct", "materialgrpstd"});
        boolean isPass = CalcRptHelper.verifyMustInput(queryParam, pros);
        if (!isPass) {
            this.getView().showTipNotification(ResManager.loadKDString("有必填内容未填写。",
                    "CostReductionItemFormPlugin_6", "macc-sca-report"));
            return false;
        } else {
            CostReductionRptParam costReductionItemParam = this.buildCostReductionItemParam(this.getModel().getDataEntity());
            this.getQueryParam().getCustomParam().put(CostReductionRptParam.class.getName(), costReductionItemParam);
            return true;
        }
    }

    /**
     * Records a "query" log entry for this report against entity "sca_costreditemrpt", with the
     * current request context and model.
     */
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        //记录操作日志
        String opType = ResManager.loadKDString("查询","CostReductionItemFormPlugin_11","macc-sca-report");
        String checkType = ResManager.loadKDString("成本还原分项表","CostReductionItemFormPlugin_12","macc-sca-report");
        WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType,
                "sca_costreditemrpt", this.getModel());
    }

    /**
     * Leaves an already filled organization alone, so defaults apply only to an empty form.
     * Otherwise the current organization is used only if it has org function "10" and is among the
     * organizations the user is permitted on.
     */
    private void initData() {
        DynamicObjectCollection org = this.getModel().getDataEntity().getDynamicObjectCollection("mulorg");
        if (!CadEmptyUtils.isEmpty(org)) {
            return;
        }

        long currentOrgId = RequestContext.getOrCreate().getOrgId();
        boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
        List<Long> permAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
        if (isaccount && permAccountOrgIds.contains(currentOrgId)) {
            Object[] orgCol = new Object[]{currentOrgId};
            this.getModel().setValue("mulorg", orgCol);
        }
        // Read again after setValue so setCostAccount sees the collection now in the model; when
        // no default was set it is still empty and setCostAccount clears the dependent fields.
        org = this.getModel().getDataEntity().getDynamicObjectCollection("mulorg");
        this.setCostAccount(org);
    }

    /**
     * Derives the cost account from the first selected organization only, then the currency, and
     * the period only when an account was found. With no organization, account, period and
     * currency are cleared.
     */
    private void setCostAccount(DynamicObjectCollection org) {
        if (CadEmptyUtils.isEmpty(org)) {
            this.getModel().setValue("mulcostaccount", null);
            this.getModel().setValue("mulperiod", null);
            this.getModel().setValue("qcurrency", null);
        } else {
            Object[] costAccountCol = new Object[1];
            String appNum = this.getView().getFormShowParameter().getAppId();
            Long orgId = org.get(0).getDynamicObject("fbasedataid").getLong("id");
            // The cost account is looked up by organization and the form's app id; when none comes
            // back, account, period and organization are all cleared.
            Long costAccount = StartCostHelper.getCostAccountByOrg(orgId, appNum);
            if (!CadEmptyUtils.isEmpty(costAccount)) {
                costAccountCol[0] = costAccount;
                this.getModel().setValue("mulcostaccount", costAccountCol);

                Set<Long> costAccIdSet = new HashSet(16);
                costAccIdSet.add(costAccount);
                // Runs the reduction-dimension check on the single default account so the
                // production and storage organization fields and page-cache flags match it; a null
                // old value means a failed check would clear the account.
                this.validateCostReductCalDimension(costAccIdSet, null);
            } else {
                this.getModel().setValue("mulcostaccount", null);
                this.getModel().setValue("mulperiod", null);
                this.getModel().setValue("mulorg", null);
            }
            this.setCurrency();
            if (costAccount != null) {
                this.setPeriod();
            }

        }
    }


    /**
     * Export operations, whether the key is "exportexcel" or "syncexportexcel", are cancelled with
     * an error unless the user holds the fixed permission item on every selected organization;
     * with no cost account chosen nothing is checked.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        DynamicObjectCollection mulCostAccount = (DynamicObjectCollection) this.getModel().getValue("mulcostaccount");
        if (CadEmptyUtils.isEmpty(mulCostAccount)) {
            return;
        }
        if ("exportexcel".equals(operateKey) || "syncexportexcel".equals(operateKey)) {
            Set<Long> orgIds = new HashSet<>(10);
            DynamicObjectCollection mulorg = (DynamicObjectCollection) getModel().getValue("mulorg");
            if (mulorg != null) {
                mulorg.forEach((p) -> {
                    orgIds.add(p.getDynamicObject("fbasedataid").getLong("id"));
                });
            }
            String appNum = this.getView().getFormShowParameter().getAppId();
            if (!PermItemCheckHelper.isAllPerm(getView().getModel().getDataEntityType().getName(),
                    "47150e89000000ac", appNum, orgIds)) {
                getView().showErrorNotification(
                        ResManager.loadKDString("无“实际成本分项表”的“查询”权限，请联系管理员。",
                                "ProExecutionCostAnalRptPlugin_1", "macc-sca-report"));
                args.setCancel(true);
                return;
            }
        }

    }


    /**
     * Sets the report currency from the first cost account only: account to calculation policies
     * to their currencies. Each empty step clears the currency. When the currencies differ, a tip
     * is shown and the field is left unchanged.
     */
    private void setCurrency() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection costaccount = dataEntity.getDynamicObjectCollection("mulcostaccount");
        if (CadEmptyUtils.isEmpty(costaccount)) {
            this.getModel().setValue("qcurrency", null);
        } else {
            Set<Long> costAccIdSet = new HashSet(1);
            costAccIdSet.add(costaccount.get(0).getDynamicObject("fbasedataid").getLong("id"));
            Set<Long> calpolicySet = StartCostHelper.getCalPolicyByCostAccount(costAccIdSet);
            if (CadEmptyUtils.isEmpty(calpolicySet)) {
                this.getModel().setValue("qcurrency", null);
            } else {
                DynamicObjectCollection currencyCol = StartCostHelper.getCurrencyByCalPolicy(calpolicySet);
                if (CadEmptyUtils.isEmpty(currencyCol)) {
                    this.getModel().setValue("qcurrency", null);
                } else {
                    // Example: policies whose currency rows read 1 and 1 collapse to {1}, so
                    // currency 1 is set; rows reading 1 and 2 give two entries and trigger the
                    // tip.
                    Set<Long> currencySet = currencyCol.stream().map((r) -> {
                        return r.getLong("currency");
                    }).collect(Collectors.toSet());
                    if (CadEmptyUtils.isEmpty(currencySet)) {
                        this.getView().showTipNotification(ResManager.loadKDString("成本账簿币别不一致，请选择相同币别的成本账簿",
                                "CostReductionItemFormPlugin_13", "macc-sca-report"));
                        return;
                    }

                    if (currencySet.size() > 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("成本账簿币别不一致，请选择相同币别的成本账簿",
                                "CostReductionItemFormPlugin_13", "macc-sca-report"));
                        return;
                    }
                    this.getModel().setValue("qcurrency", currencySet.toArray()[0]);
                }
            }
        }
    }


    /**
     * Defaults the period to the current period recorded for the first organization and first cost
     * account. With no organization nothing changes, with no account the period is cleared, and
     * with no matching control row the period is kept.
     */
    private void setPeriod() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection org = dataEntity.getDynamicObjectCollection("mulorg");
        if (CadEmptyUtils.isEmpty(org)) {
            return;
        } else {
            DynamicObjectCollection costAccount = dataEntity.getDynamicObjectCollection("mulcostaccount");
            if (CadEmptyUtils.isEmpty(costAccount)) {
                this.getModel().setValue("mulperiod", null);
                this.getView().updateView("mulperiod");
                return;
            }

            Long orgId = org.get(0).getDynamicObject("fbasedataid").getLong("id");
            Long costAccountId = costAccount.get(0).getDynamicObject("fbasedataid").getLong("id");
            QFilter qfOrg = new QFilter("org", "=", orgId);
            QFilter qfCostAccount = new QFilter("entry.costaccount", "=", costAccountId);
            //本期期间
            DynamicObject res = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod", new QFilter[]{qfOrg, qfCostAccount});
            if (res != null) {
                Long currentperiod = res.getLong("currentperiod");
                Object[] objects = new Object[1];
                objects[0] = currentperiod;
                getModel().setValue("mulperiod", objects);
                this.getView().updateView("mulperiod");

            }
        }
    }

    /**
     * Keeps dependent fields in step after an edit, using only the first entry of the change set
     * for its old and new values.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyname = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        Set<Long> costAccIdSet;
        DynamicObjectCollection prdorg;
        switch (propertyname) {
            case "mulcostaccount":

                // A cleared cost account also clears the period, since periods are chosen per
                // account.
                if (newValue == null) {
                    this.getModel().setValue("mulperiod", null);
                }

                if (newValue instanceof DynamicObjectCollection) {
                    DynamicObjectCollection costAccountCol = (DynamicObjectCollection) newValue;
                    costAccIdSet = costAccountCol.stream().map((r) -> {
                        return r.getDynamicObject("fbasedataid").getLong("id");
                    }).collect(Collectors.toSet());
                    // Collects the accounting organization of each chosen account; when all checks
                    // pass these replace the organization field, so organizations always follow
                    // the accounts.
                    Set<Long> orgIdSet = costAccountCol.stream().map((r) -> {
                        return r.getDynamicObject("fbasedataid").getLong("calorg.id");
                    }).collect(Collectors.toSet());
                    // All three checks run even when an earlier one fails, so several tips may
                    // show; any failure reverts the account field to oldValue and skips the
                    // organization update below.
                    boolean currencyDiffers = this.validateCurrencyWhenChooseCostAcc(costAccIdSet, oldValue);
                    boolean periodTypeDiffers = this.validatePeriodTypeWhenChooseCostAcc(costAccIdSet, oldValue);
                    boolean dimensionDiffers = this.validateCostReductCalDimension(costAccIdSet, oldValue);
                    if (!currencyDiffers && !periodTypeDiffers && !dimensionDiffers) {
                        if (oldValue instanceof DynamicObjectCollection) {
                            Set<Long> oldSet = ((DynamicObjectCollection) oldValue).stream().map((r) -> {
                                return r.getDynamicObject("fbasedataid").getLong("id");
                            }).collect(Collectors.toSet());
                            // Dependent selections are cleared only when no old account remains.
                            // Example: old {A,B} and new {C} share nothing, so period and
                            // organizations are cleared; old {A} and new {A,C} keep them.
                            oldSet.retainAll(costAccIdSet);
                            if (oldSet.size() == 0) {
                                this.getModel().setValue("mulperiod", null);
                                this.getModel().setValue("mulprdorg", null);
                                this.getModel().setValue("mulstorageorgunit", null);
                            }
                        }

                        this.getModel().setValue("mulorg", orgIdSet.toArray());
                        this.getView().updateView("mulorg");
                    }
                }

                // Currency and period are recomputed after every account change, including a
                // reverted or cleared one.
                this.setCurrency();
                this.setPeriod();
                break;
            case "materialgrpstd":
                // Material groups and materials were filtered by the old standard, so both are
                // cleared when the standard changes.
                this.getModel().setValue("mulmaterialtype", null);
                this.getModel().setValue("mulmaterial", null);
                break;
            case "mulmaterialtype":
                this.getModel().setValue("mulmaterial", null);
                break;

            case "mulprdorg":
                // Auto-fill applies only when the dimension check set "need_storg_cache" to "Y".
                // One production organization that leads to exactly one storage organization fills
                // the storage field with it and leaves the switch through break; every other case
                // falls through and clears the storage field.
                if ("Y".equals(this.getPageCache().get("need_storg_cache"))) {
                    prdorg = this.getModel().getDataEntity().getDynamicObjectCollection("mulprdorg");
                    List<Long> pdorgList = prdorg.stream().map((r) -> {
                        return r.getDynamicObject("fbasedataid").getLong("id");
                    }).collect(Collectors.toList());
                    if (prdorg.size() == 1) {
                        List<Long> stOrglist = OrgUnitServiceHelper.getAllToOrg("04", "05", pdorgList.get(0), true);
                        if (stOrglist.size() == 1) {
                            DynamicObjectCollection stCol = this.getModel().getDataEntity().getDynamicObjectCollection("mulstorageorgunit");
                            stCol.clear();
                            // The storage organization is loaded from the base data cache; if it
                            // is not found, the map is empty and the field is cleared below.
                            Map<Object, DynamicObject> stOrgDynMap = BusinessDataServiceHelper.loadFromCache(stOrglist.toArray(), "bos_org");
                            if (stOrgDynMap.size() > 0) {
                                DynamicObject obj = stCol.addNew();
                                obj.set("fbasedataid", stOrgDynMap.get(stOrglist.get(0)));
                                this.getView().updateView("mulstorageorgunit");
                                break;
                            }
                        }
                    }
                }

                this.getModel().setValue("mulstorageorgunit", null);
                this.getView().updateView("mulstorageorgunit");
                break;
            case "mulstorageorgunit":
                DynamicObjectCollection stCol = this.getModel().getDataEntity().getDynamicObjectCollection("mulstorageorgunit");
                prdorg = this.getModel().getDataEntity().getDynamicObjectCollection("mulprdorg");
                // Mirror of the production-organization case: one storage organization chosen with
                // no production organization fills the production field, but only when the storage
                // organization leads back to exactly one production organization.
                if (stCol.size() == 1 && prdorg.size() == 0) {
                    List<Long> stList = stCol.stream().map((r) -> {
                        return r.getDynamicObject("fbasedataid").getLong("id");
                    }).collect(Collectors.toList());
                    List<Long> pdOrglist = OrgUnitServiceHelper.getAllToOrg("05", "04", stList.get(0), true);
                    if (pdOrglist.size() == 1) {
                        prdorg.clear();
                        Map<Object, DynamicObject> pdOrgDynMap = BusinessDataServiceHelper.loadFromCache(pdOrglist.toArray(), "bos_org");
                        if (pdOrgDynMap.size() > 0) {
                            DynamicObject obj = prdorg.addNew();
                            obj.set("fbasedataid", pdOrgDynMap.get(pdOrglist.get(0)));
                            this.getView().updateView("mulprdorg");
                        }
                    }
                }

        }
    }

    /**
     * Checks that the chosen accounts share one reduction calculation dimension and returns true
     * only when they do not, after reverting the account field and showing the production
     * organization. With no range rows it returns false and leaves the page-cache flags unchanged.
     */
    private boolean validateCostReductCalDimension(Set<Long> costAccIdSet, Object oldValue) {
        DynamicObjectCollection resCol = SysParamHelper.getRestoreCalcRangeByCostAccount(costAccIdSet);
        if (!CadEmptyUtils.isEmpty(resCol)) {
            Set<String> restoredimensionSet = resCol.stream().map((r) -> {
                return r.getString("restoredimension");
            }).collect(Collectors.toSet());
            Set<String> restorecalcrangeSet = resCol.stream().map((r) -> {
                return r.getString("restorecalcrange");
            }).collect(Collectors.toSet());
            if (restoredimensionSet.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("成本账簿的实际成本还原计算维度不一致，请重新选择。",
                        "CostReductionItemFormPlugin_14", "macc-sca-report"));
                this.getModel().setValue("mulcostaccount", oldValue);
                this.getView().setVisible(Boolean.TRUE, new String[]{"mulprdorg"});
                return true;
            } else {
                // Dimension "B" shows the production organization field and sets
                // "need_prdorg_cache" to "Y"; any other single value hides and clears it and sets
                // "N".
                String[] array = restoredimensionSet.toArray(new String[0]);
                if (array.length == 1) {
                    String str = array[0];
                    if ("B".equals(str)) {
                        this.getView().setVisible(Boolean.TRUE, new String[]{"mulprdorg"});
                        this.getPageCache().put("need_prdorg_cache", "Y");
                    } else {
                        this.getView().setVisible(Boolean.FALSE, new String[]{"mulprdorg"});
                        this.getModel().setValue("mulprdorg", null);
                        this.getPageCache().put("need_prdorg_cache", "N");
                    }
                }
                // Storage organization auto-fill is allowed only when every account's calculation
                // range contains the trans-dir-bill value and production organizations are needed;
                // otherwise "need_storg_cache" is "N" and the storage field is hidden and cleared.
                boolean allviewtransincost = true;
                for (String restorecalcrange : restorecalcrangeSet) {
                    if (!restorecalcrange.contains(SysParamEnum.RESTORECALCRANGE_TRANSDIRBILL.getValue())) {
                        allviewtransincost = false;
                        break;
                    }
                }
                if (allviewtransincost && "Y".equals(this.getPageCache().get("need_prdorg_cache"))) {
                    this.getPageCache().put("need_storg_cache", "Y");
                    return false;
                }
                this.getPageCache().put("need_storg_cache", "N");
                this.getView().setVisible(Boolean.FALSE, new String[]{"mulstorageorgunit"});
                this.getModel().setValue("mulstorageorgunit", null);
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Asks StartCostHelper whether the accounts' currencies differ; on true it shows a tip,
     * restores the previous accounts and returns true.
     */
    private boolean validateCurrencyWhenChooseCostAcc(Set<Long> costAccIdSet, Object oldValue) {
        Boolean currencyDiffers = StartCostHelper.validateCurrencyWhenChooseCostAcc(costAccIdSet);
        if (currencyDiffers) {
            this.getView().showTipNotification(ResManager.loadKDString("成本账簿币别不一致，请选择相同币别的成本账簿。",
                    "CostReductionItemFormPlugin_15", "macc-sca-report"));
            this.getModel().setValue("mulcostaccount", oldValue);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 校验核算期间类型
     * @param costAccIdSet 成本账簿
     * @param oldValue 旧值
     * @return true异常
     */
    private boolean validatePeriodTypeWhenChooseCostAcc(Set<Long> costAccIdSet, Object oldValue) {
        // Copied into a list because PeriodHelper takes a list; the period types come from the
        // same system control rows used by getUsePeriodFilter.
        List<Long> costAccountIds=new ArrayList<>(costAccIdSet.size());
        costAccountIds.addAll(costAccIdSet);
        DynamicObjectCollection periodObjs = PeriodHelper.getSysCtrlEntity(costAccountIds);
        if (!CadEmptyUtils.isEmpty(periodObjs)) {
            Set<Long> periodtypeSet = periodObjs.stream().map((r) -> r.getLong("periodtype")).collect(Collectors.toSet());
            if (periodtypeSet != null && periodtypeSet.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("核算期间类型不一致，请选择相同核算期间类型的成本账簿。",
                        "CostReductionItemFormPlugin_3", "macc-sca-report"));
                this.getModel().setValue("mulcostaccount", oldValue);
                return true;
            }
        }
        return false;
    }



    /**
     * Adjusts report columns from three checkboxes: material detail columns are hidden when "only
     * material type" is ticked, and the children of the trans-in and purchase column groups are
     * shown only when their view option is ticked.
     */
    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        super.afterCreateColumn(event);
        List<AbstractReportColumn> columns = event.getColumns();
        boolean onlymaterialtype = getModel().getDataEntity().getBoolean("onlymaterialtype");
        boolean viewtransincost = getModel().getDataEntity().getBoolean("viewtransincost");
        boolean viewpurcost = getModel().getDataEntity().getBoolean("viewpurcost");
        for (AbstractReportColumn col : columns) {
            if (col instanceof ReportColumn) {
                //隐藏列
                ReportColumn reportColumn=(ReportColumn)col;
                String key = reportColumn.getFieldKey();
                // Material and name keys match exactly, while base unit and auxiliary property
                // keys match by contains, so suffixed variants of those columns are hidden too.
                if ("material".equals(key) ||
                        "materialbaseunit".equals(key) ||
                        "materialname".equals(key)
                        || key.equals("submaterial") || key.equals("submaterial_ref_name")
                        || key.contains("submaterial_ref_baseunit") || key.contains("submaterialauxprop")) {
                     reportColumn.setHide(onlymaterialtype);
                }
            }else if(col instanceof ReportColumnGroup){
                //隐藏列
                ReportColumnGroup reportColumnGroup=(ReportColumnGroup)col;
                if ("entryfieldgroupaptransin".equals(reportColumnGroup.getFieldKey())) {
                   for(AbstractReportColumn subcol:reportColumnGroup.getChildren()){
                       // Each child of these two groups is cast to ReportColumn, so the groups are
                       // expected to hold plain columns only.
                       ReportColumn subcolRc=(ReportColumn)subcol;
                       subcolRc.setHide(!viewtransincost);
                   }
                }else if ("entryfieldgroupappur".equals(reportColumnGroup.getFieldKey())) {
                    for(AbstractReportColumn subcol:reportColumnGroup.getChildren()){
                        ReportColumn subcolRc=(ReportColumn)subcol;
                        subcolRc.setHide(!viewpurcost);
                    }
                }
            }


        }

    }


    /**
     * Copies the form into the query parameter. Each multi-select field becomes a list of ids only
     * when non-empty, so empty fields leave the parameter's defaults; the currency supplies its id
     * and amount and price precisions.
     */
    private CostReductionRptParam buildCostReductionItemParam(DynamicObject dataEntity) {
        CostReductionRptParam param = new CostReductionRptParam();
        DynamicObjectCollection mulCostAccount = dataEntity.getDynamicObjectCollection("mulcostaccount");
        if (!mulCostAccount.isEmpty()) {
            param.setCostAccountIds(mulCostAccount.stream().map((p) -> {
                return p.getDynamicObject("fbasedataid").getLong("id");
            }).collect(Collectors.toList()));
        }

        DynamicObjectCollection mulOrg = dataEntity.getDynamicObjectCollection("mulorg");
        if (!mulOrg.isEmpty()) {
            param.setOrgIds(mulOrg.stream().map((p) -> {
                return p.getDynamicObject("fbasedataid").getLong("id");
            }).collect(Collectors.toList()));
        }

        DynamicObjectCollection mulPrdOrg = dataEntity.getDynamicObjectCollection("mulprdorg");
        if (!mulPrdOrg.isEmpty()) {
            param.setPrdOrgIds(mulPrdOrg.stream().map((p) -> {
                return p.getDynamicObject("fbasedataid").getLong("id");
            }).collect(Collectors.toList()));
        }

        DynamicObjectCollection mulStorageOrgUnit = dataEntity.getDynamicObjectCollection("mulstorageorgunit");
        if (!mulStorageOrgUnit.isEmpty()) {
            param.setStorageOrgUnitIds(mulStorageOrgUnit.stream().map((p) -> {
                return p.getDynamicObject("fbasedataid").getLong("id");
            }).collect(Collectors.toList()));
        }

        DynamicObject currency = dataEntity.getDynamicObject("qcurrency");
        if (currency != null) {
            param.setCurrencyId(currency.getLong("id"));
            param.setAmtPrecision(currency.getInt("amtprecision"));
            param.setPricePrecision(currency.getInt("priceprecision"));
        }

        DynamicObjectCollection mulPeriod = dataEntity.getDynamicObjectCollection("mulperiod");
        if (!mulPeriod.isEmpty()) {
            param.setPeriodids(mulPeriod.stream().map((p) -> {
                return p.getDynamicObject("fbasedataid").getLong("id");
            }).collect(Collectors.toList()));
            // Years are listed in the same order as the period ids, and the map pairs each period
            // id with its year; repeated ids keep one entry.
            param.setPeriodyears(mulPeriod.stream().map((p) -> {
                return p.getDynamicObject("fbasedataid").getInt("periodyear");
            }).collect(Collectors.toList()));
            Map<Long, Integer> periodYearMap = new HashMap(mulPeriod.size());
            for (DynamicObject period : mulPeriod) {
                periodYearMap.put(period.getDynamicObject("fbasedataid").getLong("id"),
                        period.getDynamicObject("fbasedataid").getInt("periodyear"));
            }
            param.setPeriodYearMap(periodYearMap);
        }

        DynamicObjectCollection mulProduct = dataEntity.getDynamicObjectCollection("mulproduct");
        if (!mulProduct.isEmpty()) {
            param.setMulProductIds(mulProduct.stream().map((p) -> {
                return p.getDynamicObject("fbasedataid").getLong("id");
            }).collect(Collectors.toList()));

        }

        DynamicObject materialGrpStd = dataEntity.getDynamicObject("materialgrpstd");
        if (materialGrpStd != null) {
            param.setMaterialGrpStd(materialGrpStd);
            param.setMaterialGrpStdId(materialGrpStd.getLong("id"));
        }

        DynamicObjectCollection mulMaterialTypes = dataEntity.getDynamicObjectCollection("mulmaterialtype");
        if (!mulMaterialTypes.isEmpty()) {
            param.setMaterialGroup(mulMaterialTypes);
            param.setMulMaterialGroupId(mulMaterialTypes.stream().map((p) -> {
                return p.getDynamicObject("fbasedataid").getLong("id");
            }).collect(Collectors.toList()));
        }

        DynamicObjectCollection mulMaterial = dataEntity.getDynamicObjectCollection("mulmaterial");
        if (!mulMaterial.isEmpty()) {
            param.setMulMaterialIds(mulMaterial.stream().map((p) -> {
                return p.getDynamicObject("fbasedataid").getLong("id");
            }).collect(Collectors.toList()));
        }

        param.setOlnySumRow(dataEntity.getBoolean("onlysumrow"));
        param.setOnlyMaterialType(dataEntity.getBoolean("onlymaterialtype"));
        param.setTopSumRow(dataEntity.getBoolean("topsumrow"));
        param.setViewTransinCost(dataEntity.getBoolean("viewtransincost"));
        param.setViewPurCost(dataEntity.getBoolean("viewpurcost"));

        // This form always requests the non-level report.
        param.setLevelRpt(false);
        return param;
    }


    /**
     * Trims the common filter grid so it offers no fields already covered by the dedicated query
     * fields. Example: "material.number" splits to "material" and is dropped, while "qty" is kept.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //过滤过滤条件
        FilterGrid filterGrid = this.getView().getControl("commonfs");
        List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
        List<Map<String, Object>> cols = new ArrayList(filterColumns.size());
        String fieldName = null;
        Iterator filterIter = filterColumns.iterator();
        while (filterIter.hasNext()) {
            Map<String, Object> info = (Map) filterIter.next();
            fieldName = (String) info.get("fieldName");
            if (this.filterGrid(fieldName)) {
                cols.add(info);
            }
        }
        filterGrid.setFilterColumns(cols);
    }

    /**
     * Returns true to keep a field: only the first dot-separated segment of its name is compared
     * against the set, which is rebuilt on each call.
     */
    private boolean filterGrid(String fieldName) {
        String[] split = fieldName.split("\\.");
        Set<String> removedPros = new HashSet(16);
        removedPros.add("costaccount");
        removedPros.add("org");
        removedPros.add("prdorg");
        removedPros.add("storageorgunit");
        removedPros.add("period");
        removedPros.add("periodyear");
        removedPros.add("materialnum");
        removedPros.add("material");
        removedPros.add("group");
        removedPros.add("groupname");
        removedPros.add("submaterialnum");
        removedPros.add("submaterial");

        removedPros.add("level");
        removedPros.add("isleaf");
        removedPros.add("treepath");
        return !removedPros.contains(split[0]);
    }

}
