/*
 * Drives the filter panel of a tiered cost-reduction report. It narrows each lookup by the chosen
 * cost accounts and organizations, keeps dependent fields in step when a field changes, and packs
 * the panel into a CostReductionRptParam that verifyQuery stores in the query's custom parameters.
 * On binding, initData may default the accounting organization to the login organization and then
 * derive cost account, currency and current period from it. A change of cost accounts runs
 * currency, period-type and restore-dimension checks, and each failing check puts the previous
 * value back. The page-cache flags need_prdorg_cache and need_storg_cache carry the dimension
 * result to propertyChanged, where they decide whether a single production organization auto-fills
 * its storage organization.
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
 * Report form plugin that is also the one before-F7 listener for all eight lookup controls
 * registered below; beforeF7Select tells them apart by property name.
 */
public class CostReductionLevelFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
    /**
     * Log service handed to WriteLogUtils in afterQuery to record each query run.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Every lookup field registers this same plugin, so a new case in beforeF7Select only runs
        // if its control is also registered here.
        MulBasedataEdit costaccount = this.getControl("mulcostaccount");
        costaccount.addBeforeF7SelectListener(this);
        MulBasedataEdit prdorg = this.getControl("mulprdorg");
        prdorg.addBeforeF7SelectListener(this);
        MulBasedataEdit storageorgunit =this.getControl("mulstorageorgunit");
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
     * Entity name of the form model, used as the entity key when asking OrgHelper which accounting
     * organizations the user may use.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // Filters appended to this list restrict the rows the lookup window shows; the cast relies
        // on the F7 opening a list form.
        ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
        //成本账簿
        DynamicObjectCollection costAccounts = getModel().getDataEntity().getDynamicObjectCollection("mulcostaccount");
        // Selected accounting organizations; multi-basedata rows hold the referenced object under
        // fbasedataid, which is why every mapping below reads fbasedataid.id.
        DynamicObjectCollection orgObjs = getModel().getDataEntity().getDynamicObjectCollection("mulorg");
        List<Long> orgList = new ArrayList<Long>();
        switch (name){
            case "mulcostaccount":
                // The cost account lookup needs no prior choice: it is limited to cost accounts
                // enabled for the organizations the user is permitted on and for the app number
                // from AppIdHelper.
                List<Long> permOrgIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(), this.getView().getFormShowParameter().getAppId());
                qFilters.add(StartCostHelper.getUseEnabledCostAccountIdsFilter(permOrgIds, AppIdHelper.getCurAppNumAndDefaultSca(this.getView())));
                break;
            case "mulprdorg":

                // Without a cost account the lookup is cancelled and the method returns, so no
                // filter is added and the window does not open.
                if(CadEmptyUtils.isEmpty(costAccounts)){
                    getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "CostReductionItemFormPlugin_2", "macc-sca-report",new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Turns each selected accounting organization row into its id.
                orgList = orgObjs.stream().map(r -> r.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                //核算组织的生产组织
                Iterator<Long> iterator = orgList.iterator();
                Set<Long> prdOrgSet = new HashSet<>(4);
                while(iterator.hasNext()) {
                    Long orgId = iterator.next();
                    // Collects, for each accounting organization, the organizations
                    // OrgUnitServiceHelper relates to it under these two function codes; the set
                    // keeps an organization reached from two accounting organizations only once.
                    // If no accounting organization is chosen the set stays empty.
                    List<Long> productOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04", orgId, true);
                    prdOrgSet.addAll(productOrgs);
                }
                // The production organization lookup offers only ids in that union, so an empty
                // union leaves nothing to pick.
                qFilters.add(new QFilter("id", "in", prdOrgSet));
                break;
            case "mulstorageorgunit":
                if(CadEmptyUtils.isEmpty(costAccounts)){
                    getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "CostReductionItemFormPlugin_2", "macc-sca-report",new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                DynamicObjectCollection prdorg = getModel().getDataEntity().getDynamicObjectCollection("mulprdorg");
                orgList = orgObjs.stream().map(r -> r.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                Set<Long> pdorgSet = prdorg.stream().map(r -> r.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
                Set<Long> stOrgs = new HashSet<>();
                // Chosen production organizations are the narrower source and take precedence;
                // only when none is chosen are storage organizations collected from the accounting
                // organizations instead.
                if(!CadEmptyUtils.isEmpty(pdorgSet)){
                    for(Long pdorg : pdorgSet){
                        List<Long> stOrglist =  OrgUnitServiceHelper.getAllToOrg("04", "05", pdorg, true);
                        stOrgs.addAll(stOrglist);
                    }
                }else{
                    for(Long orgId : orgList){
                        List<Long> stOrglist =  OrgUnitServiceHelper.getAllToOrg("10", "05", orgId, true);
                        stOrgs.addAll(stOrglist);
                    }
                }
                qFilters.add(new QFilter("id", "in", stOrgs));
                break;
            case "mulperiod":
                if(CadEmptyUtils.isEmpty(costAccounts)){
                    getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "CostReductionItemFormPlugin_2", "macc-sca-report",new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // TreeSets keep values sorted, so minSet.first() is the lowest start period and
                // maxSet.last() the highest current period across all chosen accounts. Example:
                // accounts with start/current 100/105 and 102/110 give the id range 100 to 110.
                TreeSet<Long> minSet = new TreeSet<Long>();
                TreeSet<Long> maxSet = new TreeSet<Long>(); // 当前期间,按照最大值来筛选
                Set<Long> periodTypeSet = new HashSet<Long>();
                List<Long> costAccountIds = costAccounts.stream().map(p -> p.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                // getUsePeriodFilter fills the three sets passed in rather than returning a value.
                getUsePeriodFilter(costAccountIds,periodTypeSet,minSet,maxSet);
                // Cost accounts with different period types cannot share one period list, so the
                // lookup is cancelled with a tip.
                if(periodTypeSet.size()>1){
                    getView().showTipNotification(ResManager.loadKDString("核算期间类型不一致，请选择相同核算期间类型的成本账簿。", "CostReductionItemFormPlugin_3", "macc-sca-report",new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // If no control rows exist for the accounts, all three sets stay empty and only
                // this period-type filter, with an empty set, is applied.
                QFilter filters = new QFilter("periodtype","in",periodTypeSet); //期间类型
                if(!minSet.isEmpty()){
                    // maxSet is filled in the same loop as minSet, so when minSet has an element
                    // maxSet.last() has one as well and cannot throw.
                    filters.and(new QFilter("id", ">=", minSet.first())); //期间大于 最小值的
                    filters.and(new QFilter("id", "<=", maxSet.last())); //期间小于 最大值的
                }
                qFilters.add(filters);
                break;
            case "mulproduct":
                if(CadEmptyUtils.isEmpty(costAccounts)){
                    getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "CostReductionItemFormPlugin_2", "macc-sca-report",new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                orgList = orgObjs.stream().map(r -> r.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                // Products are limited by the material base-data filter that
                // MatBaseDataFilterHelper builds for the accounting organizations.
                QFilter matOrgFilter = MatBaseDataFilterHelper.getBaseFilter(orgList);
                qFilters.add(matOrgFilter);
                listShowParameter.setF7ClickByFilter(false);
                break;
            case "materialgrpstd":
                if(CadEmptyUtils.isEmpty(costAccounts)){
                    getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "CostReductionItemFormPlugin_2", "macc-sca-report",new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                orgList = orgObjs.stream().map(r -> r.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                // The master-data service returns the material group standard ids usable by these
                // organizations; the raw Set cast depends on that return type.
                Set<Long> ids = (Set) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupStandardByOrgs", new Object[]{"bd_material", orgList, Boolean.TRUE});
                qFilters.add(new QFilter("id", "in", ids));
                break;
            case "mulmaterialtype":
                // Material group choice depends on a group standard rather than on cost accounts,
                // so the guard checks materialgrpstd instead.
                DynamicObject materialgrpstd = (DynamicObject) this.getModel().getValue("materialgrpstd");
                if (materialgrpstd == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。", "CostReductionItemFormPlugin_4", "macc-sca-report",new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                orgList = orgObjs.stream().map(r -> r.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                // 物料分组
                QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupByOrgs", new Object[]{"bd_material", orgList, materialgrpstd.getPkValue(), true});
                qFilters.add(serviceResponse);

                // The using organizations and the group standard are passed to the lookup form as
                // custom parameters so it can scope its own view.
                Map<String, Object> params =new HashMap(2);
                params.put("useOrgs", orgList);
                listShowParameter.setCustomParams(params);
                listShowParameter.setCustomParam("groupStandard", materialgrpstd.getPkValue());
                listShowParameter.setF7ClickByFilter(false);
                break;
            case "mulmaterial":
                DynamicObject materialgrpstd_mul = (DynamicObject) this.getModel().getValue("materialgrpstd");
                if (materialgrpstd_mul == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。", "CostReductionItemFormPlugin_4", "macc-sca-report",new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                orgList = orgObjs.stream().map(r -> r.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());

                // Materials receive the using organizations as a custom parameter in the same way
                // as material groups.
                Map<String, Object> params_mul =new HashMap(2);
                params_mul.put("useOrgs", orgList);
                listShowParameter.setCustomParams(params_mul);

                // 物料分组
                DynamicObjectCollection mulmaterialtype = (DynamicObjectCollection) this.getModel().getValue("mulmaterialtype");
                // An id filter is added when groups are chosen or when the standard's id is not
                // the literal shown; with no group and that standard, only the other filters
                // apply.
                if (!CollectionUtils.isEmpty(mulmaterialtype) || (materialgrpstd_mul != null && materialgrpstd_mul.getLong("id") != 730148448254487552L)) { // 没有选物料分组，不作处理(包含了物料分组为空的情况)
                    // MaterialGroupHelper turns the chosen groups and standard into the set of
                    // material ids the lookup may show.
                    QFilter classifiedMaterialIdFilter = (new QFilter("id", "in", MaterialGroupHelper.getClassifiedMaterialId(mulmaterialtype, false, materialgrpstd_mul)));
                    qFilters.add(classifiedMaterialIdFilter);
                }
                listShowParameter.setF7ClickByFilter(false);
                break;
        }
    }

    /**
     * Loads system-control rows for the cost accounts and adds each row's period type, start
     * period and current period to the three sets passed in. An empty result leaves the sets as
     * they were.
     */
    public void getUsePeriodFilter(List<Long> costAccountIds, Set<Long> periodTypeSet, TreeSet<Long> minSet, TreeSet<Long> maxSet){
        DynamicObjectCollection periodObjs = PeriodHelper.getSysCtrlEntity(costAccountIds);
        if(!periodObjs.isEmpty()) {
            for(DynamicObject obj :periodObjs) {
                periodTypeSet.add(obj.getLong("periodtype"));
                minSet.add(obj.getLong("startperiod"));
                maxSet.add(obj.getLong("currentperiod"));
            }
        }
    }


    @Override
    public void beforeBindData(EventObject e) {
        // initData runs first so the cost-account-driven visibility and defaults are in place
        // before binding; the storage organization and the two view checkboxes are then hidden on
        // every bind, whatever initData decided.
        super.beforeBindData(e);
        initData();
        this.getView().setVisible(false,new String[]{"mulstorageorgunit","viewtransincost","viewpurcost"});
    }


    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // verifyMustInput checks these fields; if any is empty the tip is shown and returning
        // false stops the query.
        List<String> pros = Lists.newArrayList("mulcostaccount", "mulorg", "qcurrency","mulperiod","mulproduct","materialgrpstd");
        boolean isPass = CalcRptHelper.verifyMustInput(queryParam, pros);
        if (!isPass) {
            getView().showTipNotification(ResManager.loadKDString("有必填内容未填写。", "CostReductionItemFormPlugin_6", "macc-sca-report",new Object[0]));
            return false;
        }

        // The built parameter is stored under the full class name of CostReductionRptParam as its
        // key.
        CostReductionRptParam costReductionItemParam = buildCostReductionItemParam(getModel().getDataEntity());
        this.getQueryParam().getCustomParam().put(CostReductionRptParam.class.getName(), costReductionItemParam);
        return true;
    }
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        // Writes one log entry per completed query, with a localized operation name and report
        // title against entity sca_costreditemrpt.
        String opType = ResManager.loadKDString("查询", "CostReductionItemFormPlugin_11", "macc-sca-report",new Object[0]);
        String checkType = ResManager.loadKDString("成本还原分级表", "CostReductionItemFormPlugin_12",
                "macc-sca-report",new Object[0]);
        WriteLogUtils.writeLog(this.logService, RequestContext.get(), opType, checkType, "sca_costreditemrpt",
                this.getModel());
    }

    /**
     * Returns at once if mulorg already holds organizations. Otherwise the login organization
     * becomes the default only when it passes the org-function check with code "10" and is among
     * the user's permitted accounting organizations; setCostAccount runs either way, so an empty
     * result clears the dependent fields.
     */
    private void initData() {
        DynamicObjectCollection org = getModel().getDataEntity().getDynamicObjectCollection("mulorg");
        if(!CadEmptyUtils.isEmpty(org)) return;

        long currentOrgId = RequestContext.getOrCreate().getOrgId();
        boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
        List<Long> permAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(), this.getView().getFormShowParameter().getAppId());
        if(isaccount && permAccountOrgIds.contains(currentOrgId)){
            Object[] orgCol = new Object[]{currentOrgId};
            getModel().setValue("mulorg", orgCol);
        }
        // Re-read after setValue so setCostAccount sees the organization that may just have been
        // set.
        org = getModel().getDataEntity().getDynamicObjectCollection("mulorg");
        setCostAccount(org);
    }


    /**
     * With no organization it clears cost account, period and currency. Otherwise it asks
     * StartCostHelper for the first organization's cost account in the current app; if found, the
     * account is set and the dimension check sets field visibility and page-cache flags; if not,
     * account, period and organization are cleared. Currency is always recomputed, and the period
     * only when an account was found.
     */
    private void setCostAccount(DynamicObjectCollection org) {
        if(CadEmptyUtils.isEmpty(org)){
            getModel().setValue("mulcostaccount", null);
            getModel().setValue("mulperiod", null);
            getModel().setValue("qcurrency", null);
            return;
        }
        // 取成本账簿
        Object[] costAccountCol = new Object[1];
        String appNum = this.getView().getFormShowParameter().getAppId();
        // Only the first selected organization decides the default cost account.
        Long orgId = org.get(0).getDynamicObject("fbasedataid").getLong("id");
        Long costAccount = StartCostHelper.getCostAccountByOrg(orgId, appNum);
        if(!CadEmptyUtils.isEmpty(costAccount)) {
            costAccountCol[0] = costAccount;
            this.getModel().setValue("mulcostaccount", costAccountCol);

            //根据成本账簿设置字段的显隐性
            Set<Long> costAccIdSet = new HashSet<>(16);
            costAccIdSet.add(costAccount);
            // Passing null as the old value means a dimension mismatch would write null back to
            // mulcostaccount.
            validateCostReductCalDimension(costAccIdSet,null);

        }else {
            getModel().setValue("mulcostaccount", null);
            getModel().setValue("mulperiod", null);
            getModel().setValue("mulorg", null);
        }

        // setCurrency reads mulcostaccount from the model, so it must run after the account has
        // been set or cleared above.
        this.setCurrency();
        if(costAccount !=null) {
            this.setPeriod();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        DynamicObjectCollection mulCostAccount = (DynamicObjectCollection)this.getModel().getValue("mulcostaccount");
        if(CadEmptyUtils.isEmpty(mulCostAccount)) return;
        if ("exportexcel".equals(operateKey) || "syncexportexcel".equals(operateKey)) {
            //登录核算组织有‘成本还原分级表’的‘查询’权限
            Set<Long> orgIds = new HashSet<>(10);
            DynamicObjectCollection mulorg = (DynamicObjectCollection)this.getModel().getValue("mulorg");
            if(mulorg != null) {
                // The null check leaves orgIds empty when no accounting organization is selected.
                mulorg.forEach(p -> orgIds.add(p.getDynamicObject("fbasedataid").getLong("id")));
            }
            String appNum = this.getView().getFormShowParameter().getAppId();
            // PermItemCheckHelper checks the permission item with this id for the form's entity,
            // the current app and the collected organizations; a failed check shows an error and
            // cancels the export.
            if (PermItemCheckHelper.isAllPerm(this.getView().getModel().getDataEntityType().getName(),
                    "47150e89000000ac", appNum, orgIds)) {
                // 有权限，允许操作
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("无“成本还原分级表”的“查询”权限，请联系管理员。", "ProExecutionCostAnalRptPlugin_1", "macc-sca-report",new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * Uses only the first cost account: account to calculation policies to currencies. Any empty
     * step clears qcurrency; more than one distinct currency shows a tip and leaves qcurrency as
     * it was; exactly one currency is written. Example: two policies that both use currency 7 give
     * the set {7}, and 7 is set.
     */
    private void setCurrency(){
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObjectCollection costaccount = dataEntity.getDynamicObjectCollection("mulcostaccount");
        if(CadEmptyUtils.isEmpty(costaccount)){
            getModel().setValue("qcurrency", null);
            return;
        }
        Set<Long> costAccIdSet = new HashSet<>(1);
        costAccIdSet.add(costaccount.get(0).getDynamicObject("fbasedataid").getLong("id"));

        Set<Long> calpolicySet = StartCostHelper.getCalPolicyByCostAccount(costAccIdSet);
        if (CadEmptyUtils.isEmpty(calpolicySet)) {
            getModel().setValue("qcurrency", null);
            return;
        }
        DynamicObjectCollection currencyCol = StartCostHelper.getCurrencyByCalPolicy(calpolicySet);
        if (CadEmptyUtils.isEmpty(currencyCol)) {
            getModel().setValue("qcurrency", null);
            return;
        }
        // Collecting into a Set merges policies that share a currency, so only truly different
        // currencies count as a conflict.
        Set<Long> currencySet = currencyCol.stream().map(r -> {
            return r.getLong("currency");
        }).collect(Collectors.toSet());
        if (CadEmptyUtils.isEmpty(currencySet)) {
            this.getView().showTipNotification(ResManager.loadKDString("成本账簿币别不一致，请选择相同币别的成本账簿", "CostReductionItemFormPlugin_13", "macc-sca-report",new Object[0]));
            return;
        }
        if (currencySet.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("成本账簿币别不一致，请选择相同币别的成本账簿", "CostReductionItemFormPlugin_13", "macc-sca-report",new Object[0]));
            return;
        }
        // The set has exactly one element at this point, so toArray()[0] is that currency id.
        getModel().setValue("qcurrency", currencySet.toArray()[0]);
    }

    /**
     * Does nothing without an organization and clears the period without a cost account. Otherwise
     * it reads the control entry for the first organization and first cost account and sets the
     * period to that entry's current period; if no row is found the period is left unchanged.
     */
    private void setPeriod() {
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObjectCollection org = dataEntity.getDynamicObjectCollection("mulorg");
        if(CadEmptyUtils.isEmpty(org)) return;
        DynamicObjectCollection costAccount = dataEntity.getDynamicObjectCollection("mulcostaccount");
        if(CadEmptyUtils.isEmpty(costAccount)){
            getModel().setValue("mulperiod", null);
            this.getView().updateView("mulperiod");
            return;
        }
        Long orgId = org.get(0).getDynamicObject("fbasedataid").getLong("id");
        Long costAccountId = costAccount.get(0).getDynamicObject("fbasedataid").getLong("id");
        QFilter qfOrg = new QFilter("org", "=", orgId);
        QFilter qfCostAccount = new QFilter("entry.costaccount", "=", costAccountId);

        // The entry field is aliased to currentperiod so the result row can be read by that short
        // name.
        DynamicObject res = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod", new QFilter[]{qfOrg,qfCostAccount});
        if(res != null) {
            Long currentperiod = res.getLong("currentperiod");
            Object[] objects = new Object[]{currentperiod};
            this.getModel().setValue("mulperiod", objects);
            this.getView().updateView("mulperiod");
        }

    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyname = e.getProperty().getName();
        // Only the first entry of the change set is read; the old value is kept so a failed check
        // can restore it.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();

        switch (propertyname) {
            case "mulcostaccount":

                // Clearing all cost accounts clears the period; setCurrency and setPeriod still
                // run at the end of this case.
                if(newValue == null){
                    getModel().setValue("mulperiod", null);
                }

                if(newValue instanceof DynamicObjectCollection){

                    DynamicObjectCollection costAccountCol = (DynamicObjectCollection) newValue;
                    Set<Long> costAccIdSet = costAccountCol.stream().map(r -> {
                        return r.getDynamicObject("fbasedataid").getLong("id");
                    }).collect(Collectors.toSet());

                    // Each cost account's accounting organization is gathered by calorg.id and
                    // later written to mulorg, so the organization field follows the account
                    // choice.
                    Set<Long> orgIdSet = costAccountCol.stream().map(r -> {
                        return r.getDynamicObject("fbasedataid").getLong("calorg.id");
                    }).collect(Collectors.toSet());

                    // All three checks run even if an earlier one fails; each failure writes
                    // oldValue back to mulcostaccount on its own.
                    boolean currencyDiffers = validateCurrencyWhenChooseCostAcc(costAccIdSet,oldValue);
                    boolean periodTypeDiffers = validatePeriodTypeWhenChooseCostAcc(costAccIdSet,oldValue);

                    // Besides reporting a mismatch, the dimension check also sets the visibility
                    // of the organization fields and the page-cache flags.
                    boolean dimensionDiffers = validateCostReductCalDimension(costAccIdSet,oldValue);

                    if(!currencyDiffers && !periodTypeDiffers && !dimensionDiffers){
                        //原账簿已全部替换时，清空期间、生产组织和存储组织
                        if(oldValue instanceof DynamicObjectCollection){

                            Set<Long> oldSet = ((DynamicObjectCollection) oldValue).stream().map(r -> {
                                return r.getDynamicObject("fbasedataid").getLong("id");
                            }).collect(Collectors.toSet());

                            // retainAll leaves the accounts common to the old and new choices.
                            // Example: old {1,2} and new {2,3} keep {2}, so nothing is cleared;
                            // new {3,4} leaves an empty set and the period and both organization
                            // fields are cleared.
                            oldSet.retainAll(costAccIdSet);
                            if(oldSet.size() == 0) {
                                getModel().setValue("mulperiod", null);
                                getModel().setValue("mulprdorg", null);
                                getModel().setValue("mulstorageorgunit", null);
                            }
                        }

                        // Only reached when all three checks pass, so a rejected choice leaves
                        // mulorg untouched.
                        getModel().setValue("mulorg", orgIdSet.toArray());
                        getView().updateView("mulorg");
                    }
                }
                // Currency and period are recomputed after every cost account change, including
                // after an old value was restored.
                this.setCurrency();
                this.setPeriod();
                break;
            case "materialgrpstd":
                // Groups and materials depend on the group standard, so both are cleared when it
                // changes; a group change below clears only materials.
                this.getModel().setValue("mulmaterialtype", null);
                this.getModel().setValue("mulmaterial", null);
                break;
            case "mulmaterialtype":
                this.getModel().setValue("mulmaterial", null);
                break;
            case "mulprdorg":
                // Auto-fill happens only when need_storg_cache is Y, exactly one production
                // organization is chosen, and it relates to exactly one storage organization;
                // every other path falls through to clearing the storage field.
                if("Y".equals(getPageCache().get("need_storg_cache"))) {
                    DynamicObjectCollection prdorg = getModel().getDataEntity().getDynamicObjectCollection("mulprdorg");
                    List<Long> pdorgList = prdorg.stream().map(r -> r.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                    if (prdorg.size() == 1) {
                        List<Long> stOrglist = OrgUnitServiceHelper.getAllToOrg("04", "05", pdorgList.get(0), true);
                        if (stOrglist.size() == 1) {
                            DynamicObjectCollection stCol = getModel().getDataEntity().getDynamicObjectCollection("mulstorageorgunit");
                            stCol.clear();//避免重复新增
                            // The organization object is loaded from cache by id; if nothing comes
                            // back, the code falls through and clears the storage field.
                            Map<Object, DynamicObject> stOrgDynMap = BusinessDataServiceHelper.loadFromCache(stOrglist.toArray(), "bos_org");
                            if (stOrgDynMap.size() > 0) {
                                DynamicObject obj = stCol.addNew();
                                obj.set("fbasedataid", stOrgDynMap.get(stOrglist.get(0)));
                                this.getView().updateView("mulstorageorgunit");
                                // break leaves the switch here, skipping the clearing below once
                                // the single storage organization has been filled in.
                                break;
                            }
                        }
                    }
                }
                getModel().setValue("mulstorageorgunit",null);
                getView().updateView("mulstorageorgunit");
                break;
            case "mulstorageorgunit":
                // Reverse fill: one storage organization and no production organization fill in
                // the production organization when exactly one relates to it. This path does not
                // check the page cache and clears nothing.
                DynamicObjectCollection stCol = getModel().getDataEntity().getDynamicObjectCollection("mulstorageorgunit");
                DynamicObjectCollection prdorg = getModel().getDataEntity().getDynamicObjectCollection("mulprdorg");
                if(stCol.size() == 1 && prdorg.size() == 0){
                    List<Long> stList = stCol.stream().map(r -> r.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                    List<Long> pdOrglist =   OrgUnitServiceHelper.getAllToOrg("05", "04", stList.get(0), true);
                    if(pdOrglist.size() == 1){
                        //生产组织
                        prdorg.clear();//避免重复新增
                        Map<Object, DynamicObject> pdOrgDynMap = BusinessDataServiceHelper.loadFromCache(pdOrglist.toArray(),"bos_org");
                        if(pdOrgDynMap.size() > 0) {
                            DynamicObject obj = prdorg.addNew();
                            obj.set("fbasedataid", pdOrgDynMap.get(pdOrglist.get(0)));
                            this.getView().updateView("mulprdorg");
                        }
                    }
                }
                break;
        }
    }

    /**
     * 切换成本账簿，校验成本还原计算维度是否一致
     */
    private boolean validateCostReductCalDimension(Set<Long> costAccIdSet, Object oldValue) {
        //1.计算维度
        DynamicObjectCollection resCol = SysParamHelper.getRestoreCalcRangeByCostAccount(costAccIdSet);
        // With no restore settings for the accounts it returns false and leaves visibility and
        // page-cache flags as they were.
        if(CadEmptyUtils.isEmpty(resCol))  return false;

        Set<String> restoredimensionSet = resCol.stream().map(r -> r.getString("restoredimension")).collect(Collectors.toSet());
        Set<String> restorecalcrangeSet = resCol.stream().map(r -> r.getString("restorecalcrange")).collect(Collectors.toSet());
        // Accounts with different restore dimensions are rejected: the old value goes back, the
        // production field is shown, and true is returned before any flag is set.
        if (restoredimensionSet.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("成本账簿的实际成本还原计算维度不一致，请重新选择。", "CostReductionItemFormPlugin_14", "macc-sca-report", new Object[0]));
            getModel().setValue("mulcostaccount", oldValue);
            this.getView().setVisible(true, new String[]{"mulprdorg"});
            return true;
        }
        String[] array = restoredimensionSet.toArray(new String[0]);
        // With exactly one dimension, "B" shows the production field and sets need_prdorg_cache to
        // Y; any other value hides and clears it and sets N.
        if(array.length == 1){
            String str = array[0];
            if("B".equals(str)){
                this.getView().setVisible(true, new String[]{"mulprdorg"});
                getPageCache().put("need_prdorg_cache", "Y");
            }else{
                this.getView().setVisible(false, new String[]{"mulprdorg"});
                getModel().setValue("mulprdorg",null);
                getPageCache().put("need_prdorg_cache", "N");
            }
        }
        // Stays true only if every calculation range contains the transfer-bill value; an account
        // whose range lacks it makes the flag false.
        boolean allviewtransincost =true;
        for(String restorecalcrange : restorecalcrangeSet){
            if(!restorecalcrange.contains(SysParamEnum.RESTORECALCRANGE_TRANSDIRBILL.getValue())){
                allviewtransincost = false;
                break;
            }
        }
        // need_storg_cache is Y only when both the ranges allow it and the production field is in
        // use; otherwise the storage field is hidden and cleared so no stale storage organization
        // reaches the query.
        if(allviewtransincost && "Y".equals(getPageCache().get("need_prdorg_cache"))){
            getPageCache().put("need_storg_cache", "Y");
        }else{
            getPageCache().put("need_storg_cache", "N");
            this.getView().setVisible(false, new String[]{"mulstorageorgunit"});
            getModel().setValue("mulstorageorgunit",null);
        }
        return false;

    }


    /**
     *切换成本账簿，校验币别一致性
     */
    private boolean validateCurrencyWhenChooseCostAcc(Set<Long> costAccIdSet, Object oldValue) {
        //1.币别
        Boolean currencyDiffers = StartCostHelper.validateCurrencyWhenChooseCostAcc(costAccIdSet);
        // On a currency mismatch the old cost accounts are written back and true is returned.
        if (currencyDiffers) {
            getView().showTipNotification(ResManager.loadKDString("成本账簿币别不一致，请选择相同币别的成本账簿。", "CostReductionItemFormPlugin_15", "macc-sca-report", new Object[0]));
            getModel().setValue("mulcostaccount", oldValue);
            return true;
        }
        return false;
    }

    /**
     * 切换成本账簿，校验核算期间类型一致性
     */
    private boolean validatePeriodTypeWhenChooseCostAcc(Set<Long> costAccIdSet,Object oldValue) {
        //核算期间
        List<Long> costAccountIds = new ArrayList<>(costAccIdSet.size());
        // Copied into a list because PeriodHelper.getSysCtrlEntity takes a List.
        costAccountIds.addAll(costAccIdSet);

        DynamicObjectCollection periodObjs = PeriodHelper.getSysCtrlEntity(costAccountIds);
        if(!CadEmptyUtils.isEmpty(periodObjs)) {
            // Distinct period types of the accounts' control rows; more than one means the
            // accounts cannot share periods.
            Set<Long> periodtypeSet = periodObjs.stream().map(r -> r.getLong("periodtype")).collect(Collectors.toSet());
            if(periodtypeSet != null && periodtypeSet.size() > 1) {
                getView().showTipNotification(ResManager.loadKDString("核算期间类型不一致，请选择相同核算期间类型的成本账簿。", "CostReductionItemFormPlugin_3", "macc-sca-report",new Object[0]));
                getModel().setValue("mulcostaccount", oldValue);
                return true;
            }
        }
        return false;
    }


    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        super.afterCreateColumn(event);
        List<AbstractReportColumn> columns = event.getColumns();

        // The three checkboxes are read when columns are built, so they decide which columns are
        // hidden in the result grid.
        boolean onlymaterialtype = this.getModel().getDataEntity().getBoolean("onlymaterialtype");
        boolean viewtransincost = this.getModel().getDataEntity().getBoolean("viewtransincost");
        boolean viewpurcost = this.getModel().getDataEntity().getBoolean("viewpurcost");
        for(AbstractReportColumn col : columns) {
            if (col instanceof ReportColumn) {
                ReportColumn reportColumn = ((ReportColumn) col);
                String key = reportColumn.getFieldKey();
                // When only material types are shown, material and sub-material columns are
                // hidden; keys with the base-unit and aux-property parts are matched by contains,
                // so any key containing them is hidden too.
                if("material".equals(key) || "materialbaseunit".equals(key) || "materialname".equals(key)
                  || key.equals("submaterial") || key.equals("submaterial_ref_name") || key.contains("submaterial_ref_baseunit") || key.contains("submaterialauxprop")) {
                    reportColumn.setHide(onlymaterialtype);
                    continue;
                }
            }

            if (col instanceof ReportColumnGroup) {
                ReportColumnGroup reportColumnGroup = ((ReportColumnGroup) col);
                // Each child of the transfer-in group is cast to ReportColumn and hidden unless
                // viewtransincost is ticked; the purchase group below follows viewpurcost the same
                // way.
                if("entryfieldgroupaptransin".equals(reportColumnGroup.getFieldKey())) {
                    for(AbstractReportColumn subcol :  reportColumnGroup.getChildren()) {
                        ReportColumn subcolRc = (ReportColumn) subcol;
                        subcolRc.setHide(!viewtransincost);
                    }
                    continue;
                }
                if("entryfieldgroupappur".equals(reportColumnGroup.getFieldKey())) {
                    for(AbstractReportColumn subcol :  reportColumnGroup.getChildren()) {
                        ReportColumn subcolRc = (ReportColumn) subcol;
                        subcolRc.setHide(!viewpurcost);
                    }
                }
            }
        }
    }

    /**
     * Copies the panel into a report parameter. Each multi-select is turned into an id list only
     * when it is not empty, so an empty field leaves that setter uncalled. Currency also supplies
     * amount and price precision.
     */
    private CostReductionRptParam buildCostReductionItemParam(DynamicObject dataEntity) {
        CostReductionRptParam param = new CostReductionRptParam();
        DynamicObjectCollection mulCostAccount = dataEntity.getDynamicObjectCollection("mulcostaccount");
        if(!mulCostAccount.isEmpty()) {
            param.setCostAccountIds(mulCostAccount.stream().map(p -> p.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList()));
        }
        DynamicObjectCollection mulOrg = dataEntity.getDynamicObjectCollection("mulorg");
        if(!mulOrg.isEmpty()) {
            param.setOrgIds(mulOrg.stream().map(p -> p.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList()));
        }
        DynamicObjectCollection mulPrdOrg = dataEntity.getDynamicObjectCollection("mulprdorg");
        if(!mulPrdOrg.isEmpty()) {
            param.setPrdOrgIds(mulPrdOrg.stream().map(p -> p.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList()));
        }
        DynamicObjectCollection mulStorageOrgUnit = dataEntity.getDynamicObjectCollection("mulstorageorgunit");
        if(!mulStorageOrgUnit.isEmpty()) {
            param.setStorageOrgUnitIds(mulStorageOrgUnit.stream().map(p -> p.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList()));
        }

        DynamicObject currency = dataEntity.getDynamicObject("qcurrency");
        if(currency != null) {
            param.setCurrencyId(currency.getLong("id"));
            param.setAmtPrecision(currency.getInt("amtprecision"));
            param.setPricePrecision(currency.getInt("priceprecision"));
        }
        DynamicObjectCollection mulPeriod =dataEntity.getDynamicObjectCollection("mulperiod");
        if(!mulPeriod.isEmpty()) {
            // Ids and years are taken in the same order, and the map below links each period id to
            // its year.
            param.setPeriodids(mulPeriod.stream().map(p -> p.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList()));
            param.setPeriodyears(mulPeriod.stream().map(p -> p.getDynamicObject("fbasedataid").getInt("periodyear")).collect(Collectors.toList()));
            // Keyed by period id, so a repeated period would simply overwrite the same year.
            Map<Long, Integer> periodYearMap = new HashMap<>(mulPeriod.size());
            for(DynamicObject period : mulPeriod) {
                periodYearMap.put(period.getDynamicObject("fbasedataid").getLong("id"), period.getDynamicObject("fbasedataid").getInt("periodyear"));
            }
            param.setPeriodYearMap(periodYearMap);
        }
        DynamicObjectCollection mulProduct = dataEntity.getDynamicObjectCollection("mulproduct");
        if(!mulProduct.isEmpty()) {
            param.setMulProductIds(mulProduct.stream().map(p -> p.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList()));
        }
        DynamicObject materialGrpStd = dataEntity.getDynamicObject("materialgrpstd");
        if(materialGrpStd != null) {
            param.setMaterialGrpStd(materialGrpStd);
            param.setMaterialGrpStdId(materialGrpStd.getLong("id"));
        }
        DynamicObjectCollection mulMaterialTypes =dataEntity.getDynamicObjectCollection("mulmaterialtype");
        if(!mulMaterialTypes.isEmpty()) {
            param.setMaterialGroup(mulMaterialTypes);
            param.setMulMaterialGroupId(mulMaterialTypes.stream().map(p -> p.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList()));
        }
        DynamicObjectCollection mulMaterial =dataEntity.getDynamicObjectCollection("mulmaterial");
        if(!mulMaterial.isEmpty()) {
            param.setMulMaterialIds(mulMaterial.stream().map(p -> p.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList()));
        }

        param.setOlnySumRow(dataEntity.getBoolean("onlysumrow"));

        param.setOnlyMaterialType(dataEntity.getBoolean("onlymaterialtype"));

        param.setTopSumRow(dataEntity.getBoolean("topsumrow"));

        param.setViewTransinCost(dataEntity.getBoolean("viewtransincost"));
        param.setViewPurCost(dataEntity.getBoolean("viewpurcost"));
        //是否是分级表，区分普通表还是分级表
        param.setLevelRpt(true);
        // The display level of the tiered report is passed through as entered.
        param.setDisplayLevel(dataEntity.getInt("displaylevel"));

        return param;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Removes from the common filter grid every column that filterGrid rejects, keeping the
        // others in their original order.
        FilterGrid filterGrid = this.getView().getControl("commonfs");
        List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
        List<Map<String, Object>> cols = new ArrayList<Map<String, Object>>(filterColumns.size());
        String fieldName = null;
        for(Map<String, Object> info : filterColumns) {
            fieldName = (String)info.get("fieldName");
            if(this.filterGrid(fieldName)) {
                cols.add(info);
            }
        }
        filterGrid.setFilterColumns(cols);
    }

    /**
     * Returns true to keep a column: the field name is split on dots and only its first segment is
     * compared with the set. Example: "material.number" gives "material", which is in the set, so
     * false; "remark" gives true. The set is rebuilt on each call.
     */
    private boolean filterGrid(String fieldName) {
        String[] split = fieldName.split("\\.");
        Set<String> removedPros = new HashSet<>(16);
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
