/*
 * Drives the filter panel and drill-down of a production execution cost analysis report. Pickers
 * for manufacturing org, cost account, cost center and material are limited to data tied to the
 * chosen accounting org. In-house and outsourced production orders are picked through list forms,
 * stored as semicolon-joined bill numbers, and expanded into material, configured code and track
 * number selections. Defaults flow from org to cost account to currency, and changing org resets
 * the dependent fields. On query, the required fields are checked and the whole form is packed
 * into a ProExecutionCostAnalParam kept in the query's custom params.
 */
package kd.macc.sca.report.anal;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.ConfigTrackHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CurrencyHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.PermItemCheckHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.cad.common.utils.ReportUtils;
import kd.macc.cad.common.utils.WriteLogUtils;
import kd.macc.sca.common.helper.MatBaseDataFilterHelper;

/**
 * Description:生产执行成本分析表
 */
public class ProExecutionCostAnalRptPlugin extends AbstractReportFormPlugin {
    /**
     * Fetched once per plugin instance from the service factory; only afterQuery uses it, to write
     * the query log.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);
    /**
     * Shared static array passed as both arguments to ReportUtils.clearFileNameValue in
     * processRowData, so editing it changes which fields are cleared in every returned row.
     */
    private static String[] CLEAR_STR_MAT = {"costobject","bizstatus","srcbillnumber","srcbillrow","tracknumber"};

    /**
     * Returns the entity name of this form's own model; it is passed with the app id to OrgHelper
     * and ImportServiceHelper so org lists are resolved for this report form.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TextEdit numberText = this.getView().getControl("pombillno");
        numberText.addClickListener(this);
        TextEdit omNumberText = this.getView().getControl("ombillno");
        omNumberText.addClickListener(this);
        BasedataEdit orgInput = this.getControl("org");
        // The org picker is limited to the ids from OrgHelper.getCurrAccountOrg, recomputed on
        // every open; setOrg checks a default org against the same list.
        orgInput.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // 获取所有核算组织
            List<Long> orgIds = OrgHelper.getCurrAccountOrg(getBillEntityId(), this.getView().getFormShowParameter().getAppId());
            ListFilterParameter filterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
            QFilter qfId = new QFilter("id", "in",  orgIds);
            filterParameter.getQFilters().add(qfId);
        });
        BasedataEdit manuOrg = this.getControl("manuorg");
        // With an org chosen, the manufacturing org picker only offers orgs returned by
        // ImportServiceHelper for that accounting org, this form and app.
        manuOrg.addBeforeF7SelectListener(evt -> {
            DynamicObject accountorg =  (DynamicObject) this.getModel().getValue("org");
            if (accountorg == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ProExecutionCostAnalRptPlugin_0", "macc-sca-report", new Object[0]));
                evt.setCancel(true);
                return;
            }
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            qFilters.add(new QFilter("id", "in",
                    ImportServiceHelper.getUserHasPermProOrgsByAccOrg(accountorg.getLong("id"),
                            this.getBillEntityId(), this.getView().getFormShowParameter().getAppId())));
        });
        BasedataEdit costAccount = this.getControl("costaccount");
        // Cost account choices are limited by the StartCostHelper filter built from the selected
        // accounting org's id and the app id.
        costAccount.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            if(org == null){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ProExecutionCostAnalRptPlugin_0", "macc-sca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }else{
                ListFilterParameter filterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
                List<QFilter> qFilters = filterParameter.getQFilters();
                Long acctOrgId = org.getLong("id");
                qFilters.add(StartCostHelper.getEnabledCostAccountIdsFilter(acctOrgId, this.getView().getFormShowParameter().getAppId()));
            }
        });
        BasedataEdit costCenter = this.getControl("qcostcenter");
        costCenter.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            if(org == null){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ProExecutionCostAnalRptPlugin_0", "macc-sca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // Adds two filters: orgduty equal to the constant 4, and accountorg equal to the
            // chosen org, so only cost centers of that accounting org are offered.
            QFilter showOrgDutyFilter = new QFilter("orgduty", "=", 4L);
            QFilter calorgsFilter = new QFilter("accountorg", "=", org.getLong("id"));
            ListFilterParameter filterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            qFilters.add(showOrgDutyFilter);
            qFilters.add(calorgsFilter);
        });
        MulBasedataEdit mulMaterial = this.getControl("mulmaterial");
        mulMaterial.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            if(org == null){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ProExecutionCostAnalRptPlugin_0", "macc-sca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // The single org id is wrapped in a set and then a list because
            // MatBaseDataFilterHelper.getBaseFilter takes a list of org ids.
            Set<Long> orgSet = new HashSet<>(16);
            orgSet.add(org.getLong("id"));
            ListFilterParameter listFilterParameter = ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            qFilters.add(MatBaseDataFilterHelper.getBaseFilter(new ArrayList<>(orgSet)));
        });
        BasedataEdit configuredCodeEdit = this.getControl("mulconfiguredcode");
        // Configured codes are narrowed by the materials already picked in mulmaterial. When no
        // material is picked, no filter is added and every code is offered. When ConfigTrackHelper
        // finds none, the id filter receives an empty list.
        configuredCodeEdit.addBeforeF7SelectListener(evt -> {
            DynamicObjectCollection materials = this.getModel().getDataEntity().getDynamicObjectCollection("mulmaterial");
            Set<Long> matIds = new HashSet(16);

            for (DynamicObject material : materials) {
                // Each entry of a multi-basedata collection wraps the real record in fbasedataid;
                // the material's masterid, not its id, is what goes to ConfigTrackHelper.
                DynamicObject matObj = (DynamicObject)material.get("fbasedataid");
                matIds.add(matObj.getLong("masterid"));
            }

            if (!CadEmptyUtils.isEmpty(matIds)) {
                List<Object> configCodeIds = ConfigTrackHelper.getConfigCodeIdsByMaterial(matIds);
                ListFilterParameter listFilterParameter = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();
                List<QFilter> qFilters = listFilterParameter.getQFilters();
                qFilters.add(new QFilter("id", "in", configCodeIds));
            }

        });
        ReportList control = this.getView().getControl("reportlistap");
        // Hyperlink clicks in the report grid are forwarded to hyperLinkBillNoClick, which can be
        // overridden because it is protected.
        control.addHyperClickListener(new HyperLinkClickListener() {
            @Override
            public void hyperLinkClick(HyperLinkClickEvent evt) {
                ProExecutionCostAnalRptPlugin.this.hyperLinkBillNoClick(evt);
            }
        });
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String fieldKey = source.getKey();
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if(org == null){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "WipRptPlugin_0", "macc-sca-report", new Object[0]));
            return;
        }
        if ("pombillno".equals(fieldKey)) {
            //自制生产成本对象清单
            QFilter orgqf = new QFilter("org","=",org.getLong("id"));
            // isoutsource false picks in-house cost objects; the ombillno branch runs the same
            // query with true.
            orgqf.and("isoutsource","=",false);
            // Each cost object's probill value is matched against treeentryentity.id below, so it
            // is read as an order entry id. The DataSet is closed right after it is read.
            DataSet rows = QueryServiceHelper.queryDataSet("getCostObjectInfo", "cad_costobject", "probill", orgqf.toArray(), null);
            Set<Long> probills = new HashSet<>(16);
            rows.forEach(s -> {
                probills.add(s.getLong("probill"));
            });
            rows.close();
            // If the org has no matching cost objects, the set is empty and the list shows nothing
            // that passes this entry filter.
            QFilter probillFilter = new QFilter("treeentryentity.id", "in", probills);
            // Opened with multi-selection, so the callback receives a ListSelectedRowCollection
            // that closedCallBack iterates.
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("pom_mftorder", true, 0);
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "pombillno"));
            List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
            filters.add(new QFilter("billstatus", "=", "C"));
            filters.add(probillFilter);
            this.getView().showForm(listShowParameter);
        }else if("ombillno".equals(fieldKey)){
            //委外生产成本对象清单
            QFilter orgqf = new QFilter("org","=",org.getLong("id"));
            // Same lookup as the in-house branch, but for outsourced cost objects and the
            // om_mftorder list.
            orgqf.and("isoutsource","=",true);
            DataSet rows = QueryServiceHelper.queryDataSet("getCostObjectInfo", "cad_costobject", "probill", orgqf.toArray(), null);
            Set<Long> omProbills = new HashSet<>(16);
            rows.forEach(s -> {
                omProbills.add(s.getLong("probill"));
            });
            rows.close();
            QFilter probillFilter = new QFilter("treeentryentity.id", "in", omProbills);
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("om_mftorder", true, 0);
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "ombillno"));
            List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
            filters.add(new QFilter("billstatus", "=", "C"));
            filters.add(probillFilter);
            this.getView().showForm(listShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if ("pombillno".equals(e.getActionId())) {
            StringBuffer str = new StringBuffer();
            if (e.getReturnData() != null && e.getReturnData() instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection col = (ListSelectedRowCollection) e.getReturnData();
                int rowIndex = 0;
                for (ListSelectedRow row : col) {
                    DynamicObject obj = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "pom_mftorder",
                            "billno");
                    str.append(obj.getString("billno"));
                    if (rowIndex + 1 < col.size()) {
                        str.append(";");
                    }
                    rowIndex++;
                }
                // Setting the field reaches the pombillno branch of propertyChanged, which expands
                // the numbers into material, configured code and track number selections.
                this.getModel().setValue("pombillno", str);
            }

        }else if("ombillno".equals(e.getActionId())){
            // Mirrors the pombillno branch for outsourced orders, loading billno from om_mftorder
            // and writing to ombillno.
            StringBuffer str = new StringBuffer();
            if (e.getReturnData() != null && e.getReturnData() instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection col = (ListSelectedRowCollection) e.getReturnData();
                int rowIndex = 0;
                for (ListSelectedRow row : col) {
                    DynamicObject obj = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "om_mftorder",
                            "billno");
                    str.append(obj.getString("billno"));
                    if (rowIndex + 1 < col.size()) {
                        str.append(";");
                    }
                    rowIndex++;
                }
                this.getModel().setValue("ombillno", str);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String paramStr = (String)fsp.getCustomParam("param");
        if(!CadEmptyUtils.isEmpty(paramStr)){
            Map<String,Object> paramMap = (Map<String,Object>) SerializationUtils.fromJsonString(paramStr, Map.class);
            // org is set first because its change handler resets cost account, currency,
            // manufacturing org and the dates; setting those afterwards keeps the passed values.
            this.getModel().setValue("org",paramMap.get("org"));
            this.getModel().setValue("manuorg",paramMap.get("manuorg"));
            this.getModel().setValue("costaccount",paramMap.get("costaccount"));
            this.getModel().setValue("pombillno",paramMap.get("pombillno"));
            this.getModel().setValue("currency",paramMap.get("currency"));
            this.getModel().setValue("startdate",paramMap.getOrDefault("startdate",new Date()));
            this.getModel().setValue("enddate",paramMap.getOrDefault("enddate",new Date()));
            this.getModel().setValue("qbizstatus",paramMap.getOrDefault("qbizstatus","ALL"));
            this.getModel().setValue("showstandardcost",paramMap.getOrDefault("showstandardcost",true));
            this.getModel().setValue("showsum",paramMap.getOrDefault("showsum",false));
            this.getModel().setValue("showplancost",paramMap.getOrDefault("showplancost",false));
            this.getModel().setValue("showbulk",paramMap.getOrDefault("showbulk",false));

            // Pushes each updated model value to its control so the client shows the restored
            // filters before the search.
            this.getView().updateView("org");
            this.getView().updateView("manuorg");
            this.getView().updateView("costaccount");
            this.getView().updateView("currency");
            this.getView().updateView("startdate");
            this.getView().updateView("enddate");
            this.getView().updateView("qbizstatus");
            this.getView().updateView("showstandardcost");
            this.getView().updateView("pombillno");
            this.getView().updateView("showsum");
            this.getView().updateView("showplancost");
            this.getView().updateView("showbulk");

            ReportFilter filter = this.getControl("reportfilterap");
            // Runs the report with the restored filters, so the opened form already shows results.
            filter.search();
        }
    }

    /**
     * Opens a drill-down report in a new main tab from a clicked grid cell. Only clicks on the
     * srcbillnumber column fill the target form id and filters. The target is the in-house WIP
     * accumulated cost report, filtered by the current org, cost account and currency, bustype
     * ALL, and the row's source bill number as pombillno.
     */
    protected void hyperLinkBillNoClick(HyperLinkClickEvent evt){
        String fieldName = evt.getFieldName();
        DynamicObject row = (DynamicObject)evt.getRowData();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        String formId = "";
        ReportQueryParam queryParam = new ReportQueryParam();
        FilterInfo filterInfo = queryParam.getFilter();
        if("srcbillnumber".equals(fieldName)){
            //自制生产在制品累计成本表
            formId = "sca_wipaccumamtrpt";
            filterInfo.addFilterItem("org",org.getLong("id"),"=");
            filterInfo.addFilterItem("costaccount",costAccount.getLong("id"),"=");
            filterInfo.addFilterItem("currency",currency.getLong("id"),"=");
            filterInfo.addFilterItem("bustype","ALL","=");
            // The period filter is added only when the cost account has a current period; with
            // none, the target report gets no period item.
            DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costAccount.getLong("id"));
            if(curPeriod != null){
                filterInfo.addFilterItem("period",curPeriod.getLong("id"),"=");
            }
            filterInfo.addFilterItem("pombillno",row.getString("srcbillnumber"),"=");
        }
        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setQueryParam(queryParam);
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        switch (propertyName) {
            case "org":
                // The order matters: setOther clears costaccount first, then setCostAccount
                // assigns the org's default book. The reverse order would wipe that default.
                this.setOther();
                this.setCostAccount();
                this.setManuorg();
                // Clears manuorg once more after setManuorg has set its visibility for the new
                // org.
                this.getModel().setValue("manuorg", null);
                break;
            case "costaccount":
                this.setCurrency();
                break;
            // Splits the field on ';' and finds this org's cost objects whose srcbillnumber is one
            // of the numbers. Their material, configured code and track number ids are unioned
            // with the ids already selected, and the merged sets are written back. Example:
            // "MO1;MO2" whose cost objects use material 100, plus an existing selection of 200,
            // leaves mulmaterial as {100, 200}.
            case "pombillno": {
                // Without an org, no lookup is made and the existing selections stay as they are.
                if (CadEmptyUtils.isEmpty(org)) {
                    return;
                }

                Object pomBillNo = this.getModel().getValue("pombillno");
                if (pomBillNo != null) {
                    String[] split = String.valueOf(pomBillNo).split(";");
                    QFilter qFilter = new QFilter("org", "=", org.getLong("id"));
                    qFilter.and("srcbillnumber", "in", Arrays.asList(split));

                    DataSet rows = QueryServiceHelper.queryDataSet("getCostObjectInfo", "cad_costobject", "material,configuredcode,tracknumber", qFilter.toArray(), null);
                    Set<Long> materialIds = new HashSet<>(16);
                    Set<Long> configuredCodeIds = new HashSet<>(16);
                    Set<Long> trackNumberIds = new HashSet<>(16);
                    rows.forEach(s -> {
                        materialIds.add(s.getLong("material"));
                        configuredCodeIds.add(s.getLong("configuredcode"));
                        trackNumberIds.add(s.getLong("tracknumber"));
                    });
                    rows.close();

                    DynamicObjectCollection mulmaterial = this.getModel().getDataEntity().getDynamicObjectCollection("mulmaterial");
                    DynamicObjectCollection mulconfiguredcode = this.getModel().getDataEntity().getDynamicObjectCollection("mulconfiguredcode");
                    DynamicObjectCollection multracknumber = this.getModel().getDataEntity().getDynamicObjectCollection("multracknumber");

                    // Existing picks are added to the sets, so choosing more orders widens the
                    // selections and never drops one; the HashSet keeps a repeated id only once.
                    mulmaterial.forEach(s -> {
                        materialIds.add(s.getDynamicObject("fbasedataid").getLong("id"));
                    });
                    mulconfiguredcode.forEach(s -> {
                        configuredCodeIds.add(s.getDynamicObject("fbasedataid").getLong("id"));
                    });
                    multracknumber.forEach(s -> {
                        trackNumberIds.add(s.getDynamicObject("fbasedataid").getLong("id"));
                    });
                    // Writes each merged set back as an array of ids; when the field value is
                    // null, this whole step is skipped and the selections stay.
                    this.getModel().setValue("mulmaterial", materialIds.toArray());
                    this.getModel().setValue("mulconfiguredcode", configuredCodeIds.toArray());
                    this.getModel().setValue("multracknumber", trackNumberIds.toArray());
                }
                break;
            }
            // Same expansion as pombillno; both branches match cost objects only on org and
            // srcbillnumber, with no outsourcing condition.
            case "ombillno": {
                if (CadEmptyUtils.isEmpty(org)) {
                    return;
                }

                Object omBillNo = this.getModel().getValue("ombillno");
                if (omBillNo != null) {
                    String[] split = String.valueOf(omBillNo).split(";");
                    QFilter qFilter = new QFilter("org", "=", org.getLong("id"));
                    qFilter.and("srcbillnumber", "in", Arrays.asList(split));

                    DataSet rows = QueryServiceHelper.queryDataSet("getCostObjectInfo", "cad_costobject", "material,configuredcode,tracknumber", qFilter.toArray(), null);
                    Set<Long> materialIds = new HashSet<>(16);
                    Set<Long> configuredCodeIds = new HashSet<>(16);
                    Set<Long> trackNumberIds = new HashSet<>(16);
                    rows.forEach(s -> {
                        materialIds.add(s.getLong("material"));
                        configuredCodeIds.add(s.getLong("configuredcode"));
                        trackNumberIds.add(s.getLong("tracknumber"));
                    });
                    rows.close();

                    DynamicObjectCollection mulmaterial = this.getModel().getDataEntity().getDynamicObjectCollection("mulmaterial");
                    DynamicObjectCollection mulconfiguredcode = this.getModel().getDataEntity().getDynamicObjectCollection("mulconfiguredcode");
                    DynamicObjectCollection multracknumber = this.getModel().getDataEntity().getDynamicObjectCollection("multracknumber");

                    mulmaterial.forEach(s -> {
                        materialIds.add(s.getDynamicObject("fbasedataid").getLong("id"));
                    });
                    mulconfiguredcode.forEach(s -> {
                        configuredCodeIds.add(s.getDynamicObject("fbasedataid").getLong("id"));
                    });
                    multracknumber.forEach(s -> {
                        trackNumberIds.add(s.getDynamicObject("fbasedataid").getLong("id"));
                    });
                    this.getModel().setValue("mulmaterial", materialIds.toArray());
                    this.getModel().setValue("mulconfiguredcode", configuredCodeIds.toArray());
                    this.getModel().setValue("multracknumber", trackNumberIds.toArray());
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 默认核算组织，当前用户所属主组织，且主组织是核算组织
        this.setOrg();
        // 未选成本账簿时，默认成本账簿及币别
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        if (costAccount == null) {
            this.setCostAccount();
            this.setCurrency();
        }
        this.setManuorg();

        Date date = DateUtils.getCurrentSystemDate();
        if (this.getModel().getValue("startdate") == null) {
            this.getModel().setValue("startdate", date);
        }
        if (this.getModel().getValue("enddate") == null) {
            this.getModel().setValue("enddate", date);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (CadEmptyUtils.isEmpty(org)) {
            return;
        }
        if ("exportexcel".equals(operateKey)) {
            if (!PermItemCheckHelper.isPerm("sca_proexecostanalrpt", "4730fc9f000004ae", this.getView().getFormShowParameter().getAppId(), org.getLong("id"))) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("无“生产执行成本分析表”的“引出”权限，请联系管理员。",
                                "ProExecutionCostAnalRptPlugin_1", "macc-sca-report", new Object[0]));
                args.setCancel(true);
                return;
            }
        }

    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        super.verifyQuery(queryParam);
        List<String> pros = Lists.newArrayList(new String[]{"org", "costaccount", "currency", "startdate", "enddate"});
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
            if (enableMulFactory) {
                pros.add("manuorg");
            }
        }
        boolean isPass = CalcRptHelper.verifyMustInput(queryParam, pros);
        if (!isPass) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("有必填内容未填写。", "ProExecutionCostAnalRptPlugin_2", "macc-sca-report", new Object[0]));
            return false;
        }
        // buildQueryParam reads org, costaccount and currency with no null checks, so it must stay
        // after the must-input check.
        ProExecutionCostAnalParam queryPram = this.buildQueryParam(this.getModel().getDataEntity());
        this.getQueryParam().getCustomParam().put(ProExecutionCostAnalParam.class.getName(), queryPram);
        return true;
    }
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        //指定需要置空的字段
        ReportUtils.clearFileNameValue(CLEAR_STR_MAT, rowData, CLEAR_STR_MAT);
    }

    /**
     * Used only when org changes. It clears the org-dependent fields and material selection,
     * resets both dates to the current system date, and turns standard cost display off and plan
     * cost display on.
     */
    private void setOther() {
        this.getModel().setValue("qcostcenter", null);
        this.getModel().setValue("costaccount", null);
        this.getModel().setValue("currency", null);
        this.getModel().setValue("manuorg", null);
        this.getModel().setValue("mulmaterial", null);
        Date date = DateUtils.getCurrentSystemDate();
        this.getModel().setValue("startdate", date);
        this.getModel().setValue("enddate", date);
        this.getModel().setValue("showstandardcost", false);
        this.getModel().setValue("showplancost",true);
    }

    /**
     * Copies the validated filter form into a ProExecutionCostAnalParam. The currency's amount
     * precision is carried along, and manuorg is read only for multi-factory orgs, matching
     * verifyQuery. Optional filters such as cost center, bill numbers, materials and business
     * status are set only when present.
     */
    private ProExecutionCostAnalParam buildQueryParam(DynamicObject dataEntity) {
        ProExecutionCostAnalParam param = new ProExecutionCostAnalParam();
        DynamicObject org = dataEntity.getDynamicObject("org");
        param.setOrgId(org.getLong("id"));

        DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
        param.setCostAccountId(costAccount.getLong("id"));

        DynamicObject currency = dataEntity.getDynamicObject("currency");
        param.setCurrencyId(currency.getLong("id"));
        int amtPrecision = currency.getInt("amtprecision");
        param.setAmtPrecision(amtPrecision);


        boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
        if (enableMulFactory) {
            DynamicObject manuorg = dataEntity.getDynamicObject("manuorg");
            param.setManuOrgId(manuorg.getLong("id"));
        }

        Date startDate = dataEntity.getDate("startdate");
        param.setStartDate(startDate);
        Date endDate = dataEntity.getDate("enddate");
        // Shifts the end date forward one calendar day, so an end date of the 31st is sent as the
        // 1st of the next month; the start date is passed unchanged.
        Calendar c = Calendar.getInstance();
        c.setTime(endDate);
        c.add(Calendar.DATE, 1);
        endDate = c.getTime();
        param.setEndDate(endDate);

        DynamicObject costCenter = dataEntity.getDynamicObject("qcostcenter");
        if (costCenter != null) {
            param.setCostCenterId(costCenter.getLong("id"));
        }

        String pomBillNo = dataEntity.getString("pombillno");
        if (!CadEmptyUtils.isEmpty(pomBillNo)) {
            // Wrapped in an ArrayList because Arrays.asList is fixed-size, and the outsourced
            // numbers may be appended below.
            param.setProBillNumbers(new ArrayList<>(Arrays.asList(pomBillNo.split(";"))));
        }

        // Outsourced bill numbers are appended to the same list, so pombillno "A;B" and ombillno
        // "C" give [A, B, C].
        String omBillNo = dataEntity.getString("ombillno");
        if (!CadEmptyUtils.isEmpty(omBillNo)) {
            List<String> proBillNumbers = param.getProBillNumbers();
            if (proBillNumbers == null) {
                proBillNumbers = new ArrayList<>();
            }
            proBillNumbers.addAll(Arrays.asList(omBillNo.split(";")));
            param.setProBillNumbers(proBillNumbers);
        }

        // Material ids are the fbasedataid record ids of each selected entry.
        DynamicObjectCollection mulMaterial = (DynamicObjectCollection) this.getModel().getValue("mulmaterial");
        if (mulMaterial != null) {
            param.setMaterialIds(mulMaterial.stream().map((material) -> {
                return material.getDynamicObject("fbasedataid").getLong("id");
            }).collect(Collectors.toList()));
        }

        String bizStatus = (String) this.getModel().getValue("qbizstatus");
        // An empty status or ALL in any letter case leaves bizStatus unset; any other value is
        // passed as is.
        if (!CadEmptyUtils.isEmpty(bizStatus) && !"ALL".equalsIgnoreCase(bizStatus)) {
            param.setBizStatus(bizStatus);
        }

        Boolean showStandardCost = (Boolean) this.getModel().getValue("showstandardcost");
        param.setShowStandardCost(showStandardCost);
        Boolean showPlanCost = (Boolean) this.getModel().getValue("showplancost");
        param.setShowPlanCost(showPlanCost);
        Boolean showBulk = (Boolean) this.getModel().getValue("showbulk");
        param.setShowBulk(showBulk);
        boolean showsum = dataEntity.getBoolean("showsum");
        param.setShowsum(showsum);

        // When materials are chosen but no configured code, a single-element list holding 0 is
        // sent. The track number block below follows the same rule.
        DynamicObjectCollection mulConfiguredCode = (DynamicObjectCollection) this.getModel().getValue("mulconfiguredcode");
        if (!CadEmptyUtils.isEmpty(mulConfiguredCode)) {
            List<Long> configuredCodeIds = mulConfiguredCode.stream().map((obj) -> {
                return obj.getDynamicObject("fbasedataid").getLong("id");
            }).collect(Collectors.toList());
            param.setConfiguredCodeIds(configuredCodeIds);
        } else if (!CadEmptyUtils.isEmpty(param.getMaterialIds())) {
            param.setConfiguredCodeIds(Collections.singletonList(0L));
        }

        DynamicObjectCollection mulTracknumber = (DynamicObjectCollection) this.getModel().getValue("multracknumber");
        if (!CadEmptyUtils.isEmpty(mulTracknumber)) {
            List<Long> trackNumberIds = mulTracknumber.stream().map((obj) -> {
                return obj.getDynamicObject("fbasedataid").getLong("id");
            }).collect(Collectors.toList());
            param.setTrackNumberIds(trackNumberIds);
        } else if (!CadEmptyUtils.isEmpty(param.getMaterialIds())) {
            param.setTrackNumberIds(Collections.singletonList(0L));
        }

        return param;
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        String opType = ResManager.loadKDString("查询", "ProExecutionCostAnalRptPlugin_3", "macc-sca-report", new Object[0]);
        String checkType = ResManager.loadKDString("查询成功", "ProExecutionCostAnalRptPlugin_4", "macc-sca-report", new Object[0]);
        WriteLogUtils.writeLog(this.logService, RequestContext.get(), opType, checkType, "sca_proexecostanalrpt", this.getModel());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FilterGrid filterGrid = this.getView().getControl("commonfs");
        List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
        List<Map<String, Object>> cols = new ArrayList<>(filterColumns.size());
        String fieldName = null;

        for (Map<String, Object> info : filterColumns) {
            fieldName = (String) info.get("fieldName");
            if (this.filterGrid(fieldName)) {
                cols.add(info);
            }
        }

        filterGrid.setFilterColumns(cols);
    }
    /**
     * Keeps a column unless the part of its field name before the first dot is in the removed set.
     * For example, "mat.number" is dropped because of "mat", while "material.name" stays. The set
     * is rebuilt on every call.
     */
    private boolean filterGrid(String fieldName) {
        String[] split = fieldName.split("\\.");
        Set<String> removedPros = new HashSet(16);
        removedPros.add("currency");
        removedPros.add("costcenter");
        removedPros.add("costobjectnumber");
        removedPros.add("baseunit");
        removedPros.add("mat");
        removedPros.add("matresource");
        removedPros.add("resource");
        removedPros.add("matname");
        removedPros.add("matnum");
        removedPros.add("resourcenum");
        removedPros.add("matresourcenum");
        removedPros.add("matunit");
        removedPros.add("unit");
        removedPros.add("resourcename");
        removedPros.add("product");
        removedPros.add("srcauditdate");
        removedPros.add("bookdate");
        removedPros.add("sumrow");
        return !removedPros.contains(split[0]);
    }
    /**
     * Shows manuorg only for an org that uses multiple factories and hides it when no org is set;
     * verifyQuery and buildQueryParam require manuorg under the same condition.
     */
    private void setManuorg() {
        Object org = this.getModel().getValue("org");
        if (!ObjectUtils.isEmpty(org)) {
            DynamicObject orgData = (DynamicObject) org;
            boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory((Long) orgData.getPkValue());
            this.getView().setVisible(enableMulFactory, new String[]{"manuorg"});
        } else {
            this.getView().setVisible(false, new String[]{"manuorg"});
        }

    }
    /**
     * Sets a default org only when none is set. The request context's org must pass
     * checkOrgFunction with "10" and also be in OrgHelper's account org list for this form;
     * otherwise org stays empty.
     */
    private void setOrg() {
        if (this.getModel().getValue("org") == null) {
            Long orgId = RequestContext.get().getOrgId();
            // 如果默认组织是核算组织，那么设置为默认核算组织
            boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(orgId, "10");
            if (!isAccounting) {
                return;
            }

            List<Long> orgIds = OrgHelper.getCurrAccountOrg(getBillEntityId(),
                    this.getView().getFormShowParameter().getAppId());
            if (orgIds.contains(orgId)) {
                this.getModel().setValue("org", orgId);
                this.getView().updateView("org");
            }
        }

    }
    /**
     * Assigns the default cost account of the selected org. A returned id of 0 clears the field,
     * and with no org nothing changes.
     */
    private void setCostAccount() {
        Object org = this.getModel().getValue("org");
        if (org == null) {
            return;
        }
        Long mainBookId = CostAccountHelper.getCostAccountByAccoutOrg(((DynamicObject) org).getLong("id"),
                this.getView().getFormShowParameter().getAppId());
        if (mainBookId != 0L) {
            this.getModel().setValue("costaccount", mainBookId);
        } else {
            this.getModel().setValue("costaccount", null);
        }

        this.getView().updateView("costaccount");
    }

    /**
     * Derives currency from the selected cost account through CurrencyHelper and clears it when no
     * cost account is set.
     */
    private void setCurrency() {
        DynamicObject costAccountObj = (DynamicObject) this.getModel().getValue("costaccount");
        if (CadEmptyUtils.isEmpty(costAccountObj)) {
            this.getModel().setValue("currency", null);
        } else {
            this.getModel().setValue("currency", CurrencyHelper.getCurrency(costAccountObj));
        }

    }

}
