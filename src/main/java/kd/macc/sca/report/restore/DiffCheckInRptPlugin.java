/*
 * Drives the difference check-in report's filter form. It narrows each base-data picker by the
 * organisation, cost account and material group standard already chosen, and cancels the picker
 * with a notice when a prerequisite is blank. Choosing an organisation resets the cost account,
 * currency and period, fills a default cost account, and through it a currency and current period.
 * The same chain runs on first open from the user's current organisation. Before a query it checks
 * the four required fields and writes an operation log entry. After the columns are built it hides
 * the configuration and tracking columns that the chosen display model does not use.
 */
package kd.macc.sca.report.restore;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;
import kd.macc.sca.algox.utils.CostAccountHelper;

public class DiffCheckInRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
    /**
     * logService receives the operation log written in verifyQuery; logger records only a failure
     * of that write.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);
    private Log logger = LogFactory.getLog(DiffCheckInRptPlugin.class);

    public DiffCheckInRptPlugin() {
    }

    /**
     * This plugin's beforeF7Select serves the organisation, cost account, material standard,
     * material group and material pickers. The period picker gets its own lambda because it needs
     * both the organisation and the cost account.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit org = this.getControl("forg");
        org.addBeforeF7SelectListener(this);
        BasedataEdit costaccount = this.getControl("fcostaccount");
        costaccount.addBeforeF7SelectListener(this);
        BasedataEdit period = this.getControl("fperiod");
        // Both checks run in sequence. A blank organisation sets cancel and shows a notice, but
        // the cost account check that follows still runs.
        period.addBeforeF7SelectListener((evt) -> {
            DynamicObject accountOrg = this.getModel().getDataEntity().getDynamicObject("forg");
            if (CadEmptyUtils.isEmpty(accountOrg)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "DiffCheckRptPlugin_0", "macc-sca-form", new Object[0]));
                evt.setCancel(true);
            }

            DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("fcostaccount");
            if (CadEmptyUtils.isEmpty(costAccount)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "DiffCheckRptPlugin_1", "macc-sca-form", new Object[0]));
                evt.setCancel(true);
            } else {
                // The period-type filter goes into the picker's own QFilter list, built from the
                // form's app id and the two primary keys. The keys pass through String.valueOf so
                // that whatever numeric type they carry ends up as a Long.
                ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
                List<QFilter> qFilters = filterParameter.getQFilters();
                qFilters.add(StartCostHelper.getPeriodTypeFilter(this.getView().getFormShowParameter().getAppId(), Long.valueOf(String.valueOf(accountOrg.getPkValue())), Long.valueOf(String.valueOf(costAccount.getPkValue()))));
            }

        });
        BasedataEdit materialgrpstd = this.getControl("materialgrpstd");
        materialgrpstd.addBeforeF7SelectListener(this);
        BasedataEdit fmaterialgroup = this.getControl("fmaterialgroup");
        fmaterialgroup.addBeforeF7SelectListener(this);
        BasedataEdit fmaterial = this.getControl("fmaterial");
        fmaterial.addBeforeF7SelectListener(this);
    }

    /**
     * The form entity's name serves as the entity key for the permission lookups in the
     * organisation picker and in initQueryInfo.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    /**
     * orgList holds the chosen organisation's id, or nothing when none is chosen. Each case either
     * adds filters to the picker or shows a notice and cancels. A name not listed leaves the
     * picker unchanged.
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("forg");
        List<Long> orgList = new ArrayList();
        if (org != null) {
            orgList.add((Long) org.getPkValue());
        }

        switch (name) {
            case "forg":
                // The organisation picker is limited to the accounting organisations that
                // OrgHelper reports the user may access for this form and app.
                List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
                QFilter idFilter = new QFilter("id", "in", hasPermAccountOrgIds);
                listShowParameter.getListFilterParameter().getQFilters().add(idFilter);
                break;
            case "fcostaccount":
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "DiffCheckRptPlugin_0", "macc-sca-form", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                // Cost accounts come from StartCostHelper for this organisation and the "sca" app.
                // The approved and used display options of the list are switched off.
                QFilter costAccountFilter = StartCostHelper.getEndInitCostAccountIdsFilter((Long) org.getPkValue(), "sca");
                listShowParameter.getListFilterParameter().getQFilters().add(costAccountFilter);
                listShowParameter.setShowApproved(false);
                listShowParameter.setShowUsed(false);
                break;
            case "materialgrpstd":
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "DiffCheckRptPlugin_0", "macc-sca-form", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                // The bd master-data service returns the group standard ids usable by the chosen
                // organisation for bd_material. The result is cast to a Set and becomes an id-in
                // filter.
                Set<Long> ids = (Set) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupStandardByOrgs", new Object[]{"bd_material", orgList, Boolean.TRUE});
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
                break;
            case "fmaterialgroup":
                // The standard is checked before the organisation, so with both blank the user
                // sees only the standard notice.
                DynamicObject materialgrpstd = (DynamicObject) this.getModel().getValue("materialgrpstd");
                if (materialgrpstd == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。", "CostReductionItemFormPlugin_4", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "DiffCheckRptPlugin_0", "macc-sca-form", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                // The service returns a ready QFilter, which is added as is. useOrgs and
                // groupStandard are passed to the picker as custom parameters.
                QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupByOrgs", new Object[]{"bd_material", orgList, materialgrpstd.getPkValue(), true});
                listShowParameter.getListFilterParameter().getQFilters().add(serviceResponse);
                Map<String, Object> params = new HashMap(2);
                params.put("useOrgs", orgList);
                listShowParameter.setCustomParams(params);
                listShowParameter.setCustomParam("groupStandard", materialgrpstd.getPkValue());
                listShowParameter.setF7ClickByFilter(false);
                break;
            case "fmaterial":
                DynamicObject materialgrpstd_mul = (DynamicObject) this.getModel().getValue("materialgrpstd");
                if (materialgrpstd_mul == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。", "CostReductionItemFormPlugin_4",
                            "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                if (org == null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先选择核算组织。", "DiffCheckRptPlugin_0", "macc-sca-form", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // setCustomParams sets the custom parameters to a map holding only useOrgs.
                Map<String, Object> params_mul = new HashMap<>(2);
                params_mul.put("useOrgs", orgList);
                listShowParameter.setShowApproved(false);
                listShowParameter.setShowUsed(false);
                listShowParameter.setCustomParams(params_mul);
                DynamicObjectCollection mulmaterialtype = (DynamicObjectCollection) this.getModel()
                        .getValue("fmaterialgroup");
                // The classified-material id filter is added when material groups are chosen, or
                // when the standard's id differs from the fixed id in this condition. For example,
                // with no groups chosen and that fixed standard selected, no id filter is added.
                // The list then keeps only the custom parameters and status options set above.
                if (!CollectionUtils.isEmpty(mulmaterialtype) || (materialgrpstd_mul != null && materialgrpstd_mul
                        .getLong("id") != 730148448254487552L)) {
                    QFilter classifiedMaterialIdFilter = new QFilter("id", "in",
                            MaterialGroupHelper.getClassifiedMaterialId(mulmaterialtype, false, materialgrpstd_mul));
                    listShowParameter.getListFilterParameter().getQFilters().add(classifiedMaterialIdFilter);
                }
                listShowParameter.setF7ClickByFilter(false);
        }

    }

    /**
     * Defaults are filled only on a first open, when the show parameter carries no saved query and
     * no organisation is set yet.
     */
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        ReportShowParameter reportShowParameter = (ReportShowParameter) this.getView().getFormShowParameter();
        ReportQueryParam reportQueryParam = reportShowParameter.getReportQueryParam();
        if (reportQueryParam == null) {
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("forg");
            if (org == null) {
                this.initQueryInfo();
            }
        }
    }

    /**
     * Only the first change set entry's new value is read. Dependent fields are cleared before the
     * new defaults are looked up, so a lookup that finds nothing leaves them blank instead of
     * holding values from the previous choice.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyname = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propertyname) {
            case "forg":
                this.getModel().setValue("fcostaccount", null);
                this.getModel().setValue("fcurrency", null);
                this.getModel().setValue("fperiod", null);
                this.setCostAccount(newValue);
                break;
            case "fcostaccount":
                this.getModel().setValue("fcurrency", null);
                this.getModel().setValue("fperiod", null);
                this.setCurrencyAndPeriod(newValue);
                break;
            default:
                return;
        }
    }

    public boolean verifyQuery(ReportQueryParam queryParam) {
        // A failed required-field check shows a notice and stops the query. On success a log write
        // failure is only logged, so the query still goes on to the parent's verifyQuery.
        List<String> props = Lists.newArrayList(new String[]{"forg", "fcostaccount", "fcurrency", "fperiod"});
        boolean isPass = CalcRptHelper.verifyMustInput(queryParam, props);
        if (!isPass) {
            this.getView().showTipNotification(ResManager.loadKDString("有必填内容未填写。", "DiffCheckRptPlugin_2", "macc-sca-form", new Object[0]));
            return false;
        } else {
            try {
                WriteLogUtils.writeLog(this.logService, RequestContext.get(), ResManager.loadKDString("查询", "DiffCheckRptPlugin_3", "macc-sca-form", new Object[0]), ResManager.loadKDString("查询成功", "DiffCheckRptPlugin_4", "macc-sca-form", new Object[0]), "sca_diffallocinrpt", this.getModel());
            } catch (Exception e) {
                this.logger.error("+++++差异分摊转入对数报表写操作日志错误" + e.getMessage());
            }

            return super.verifyQuery(queryParam);
        }
    }

    /**
     * A null organisation leaves the cost account untouched. A default account id of 0 from
     * CostAccountHelper means none was found, and the field is cleared.
     */
    private void setCostAccount(Object org) {
        if (org != null) {
            DynamicObject orgDO = (DynamicObject) org;
            Long costAccount = CostAccountHelper.getDefaultAccountByAcctOrg(orgDO.getLong("id"), AppIdHelper.getCurAppNum(this.getView()));
            if (costAccount != 0L) {
                this.getModel().setValue("fcostaccount", costAccount);
            } else {
                this.getModel().setValue("fcostaccount", null);
            }

        }
    }

    /**
     * The currency comes from the cost account and is then locked against editing. The period is
     * filled next, because setPeriod reads the cost account from the model.
     */
    private void setCurrencyAndPeriod(Object costAccount) {
        if (costAccount != null) {
            DynamicObject costAccountDO = (DynamicObject) costAccount;
            Long currency = CalcRptHelper.getCurrency(costAccountDO);
            this.getModel().setValue("fcurrency", currency);
            this.getView().setEnable(Boolean.FALSE, new String[]{"fcurrency"});
            this.setPeriod();
        }
    }

    /**
     * The period is set only when the organisation and cost account are both present and
     * CalcRptHelper returns a non-null, non-zero current period. Otherwise fperiod keeps whatever
     * it held.
     */
    private void setPeriod() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject org = dataEntity.getDynamicObject("forg");
        DynamicObject costaccount = dataEntity.getDynamicObject("fcostaccount");
        if (org != null && costaccount != null) {
            Long orgId = org.getLong("id");
            Long costaccountId = costaccount.getLong("id");
            Long currperiod = CalcRptHelper.getCurrPeriod(orgId, costaccountId);
            if (currperiod != null && currperiod != 0L) {
                this.getModel().setValue("fperiod", currperiod);
            }

        }
    }

    /**
     * The current organisation is used only when it has org function "10" and also appears in the
     * permitted accounting organisation list. The cost account and currency steps then read their
     * input back from the model, and updateView refreshes the form.
     */
    private void initQueryInfo() {
        long currentOrgId = RequestContext.getOrCreate().getOrgId();
        boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
        List<Long> permAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
        if (isaccount && permAccountOrgIds.contains(currentOrgId)) {
            this.getModel().setValue("forg", currentOrgId);
            this.setCostAccount(this.getModel().getDataEntity().getDynamicObject("forg"));
            this.setCurrencyAndPeriod(this.getModel().getDataEntity().getDynamicObject("fcostaccount"));
            this.getView().updateView();
        }
    }

    /**
     * For example, with displaymodel "1" all four configuration and tracking columns are hidden,
     * with "2" only the two tracking columns are hidden, and with "3" none are hidden.
     * Non-ReportColumn entries are skipped.
     */
    public void afterCreateColumn(CreateColumnEvent event) {
        super.afterCreateColumn(event);
        List<AbstractReportColumn> columns = event.getColumns();
        String displaymodel = this.getModel().getDataEntity().getString("displaymodel");
        Iterator<AbstractReportColumn> columnIterator = columns.iterator();

        while (columnIterator.hasNext()) {
            AbstractReportColumn col = columnIterator.next();
            if (col instanceof ReportColumn) {
                ReportColumn reportColumn = (ReportColumn) col;
                String key = reportColumn.getFieldKey();
                if (("configuredcode".equals(key) || "productconfigcode".equals(key)) && !"2".equals(displaymodel) && !"3".equals(displaymodel)) {
                    reportColumn.setHide(true);
                }

                if (("tracknumber".equals(key) || "producttracknumber".equals(key)) && !"3".equals(displaymodel)) {
                    reportColumn.setHide(true);
                }
            }
        }

    }
}
