/*
 * Holds the criteria and display settings for a cost analysis query: organisations, book,
 * currency, amount precision, period, cost center, materials, documents, cost objects, tracking
 * and configured codes, plus several show flags. It is a serializable bean of plain getters and
 * setters with no validation or defaults. Every field is a wrapper or reference type, so anything
 * never set reads back as null. The list getters return the stored list itself, so changes made
 * through a returned list appear in the bean.
 */
package kd.macc.sca.report.anal;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ProExecutionCostAnalParam implements Serializable {
    /**
     * A fixed serialVersionUID lets a stream written by one build of this class be read by another
     * while fields stay compatible; serializing also writes every list element, including each
     * QFilter in commonFilters.
     */
    private static final long serialVersionUID = 1L;

    private Long orgId; // 组织id
    private Long manuOrgId; // 生产组织id
    private Long costAccountId; // 账簿id
    private Long currencyId; // 币别id
    /**
     * Boxed, so an unset precision is null and unboxing it into an int throws
     * NullPointerException.
     */
    private Integer amtPrecision; //金额精度
    /**
     * Start and end dates are stored as given; nothing checks that start is not after end.
     */
    private Date startDate; // 期间开始日期
    private Date endDate; // 期间结束日期
    private Long costCenterId; // 成本中心
    private List<Long> materialIds; // 物料id
    private String bizStatus; // 业务状态
    /**
     * These three flags are Boolean objects, so code testing them in a plain if must handle null
     * for a flag that was never set.
     */
    private Boolean showStandardCost;
    private Boolean showPlanCost;
    private Boolean showBulk;
    /**
     * Extra query conditions; the bean only stores them and applies none itself.
     */
    private List<QFilter> commonFilters;

    private List<Long> costObjectIds;
    private Long costTypeId;


    /**
     * Bill numbers and bill ids are kept in separate lists, and nothing here keeps them the same
     * length or in matching order.
     */
    private List<String> proBillNumbers; // 单据编号集合
    private List<Long> proBillIds; // 单据id集合
    private Long invOrg;

    /**
     * Null until set, like the other flags.
     */
    private Boolean showsum; // 是否显示合计
    private List<Long> configuredCodeIds; // 配置号id

    public Boolean getShowsum() {
        return showsum;
    }

    public void setShowsum(Boolean showsum) {
        this.showsum = showsum;
    }

    public List<Long> getConfiguredCodeIds() {
        return configuredCodeIds;
    }

    public void setConfiguredCodeIds(List<Long> configuredCodeIds) {
        this.configuredCodeIds = configuredCodeIds;
    }

    public List<Long> getTrackNumberIds() {
        return trackNumberIds;
    }

    public void setTrackNumberIds(List<Long> trackNumberIds) {
        this.trackNumberIds = trackNumberIds;
    }

    /**
     * Declared after its accessors; field order has no effect on them.
     */
    private List<Long> trackNumberIds; // 跟踪号id

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getManuOrgId() {
        return manuOrgId;
    }

    public void setManuOrgId(Long manuOrgId) {
        this.manuOrgId = manuOrgId;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Integer getAmtPrecision() {
        return amtPrecision;
    }

    public void setAmtPrecision(Integer amtPrecision) {
        this.amtPrecision = amtPrecision;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Long getCostCenterId() {
        return costCenterId;
    }

    public void setCostCenterId(Long costCenterId) {
        this.costCenterId = costCenterId;
    }

    public List<Long> getMaterialIds() {
        return materialIds;
    }

    public void setMaterialIds(List<Long> materialIds) {
        this.materialIds = materialIds;
    }

    public String getBizStatus() {
        return bizStatus;
    }

    public void setBizStatus(String bizStatus) {
        this.bizStatus = bizStatus;
    }

    public Boolean getShowStandardCost() {
        return showStandardCost;
    }

    public void setShowStandardCost(Boolean showStandardCost) {
        this.showStandardCost = showStandardCost;
    }

    public Boolean getShowPlanCost() {
        return showPlanCost;
    }

    public void setShowPlanCost(Boolean showPlanCost) {
        this.showPlanCost = showPlanCost;
    }

    public Boolean getShowBulk() {
        return showBulk;
    }

    public void setShowBulk(Boolean showBulk) {
        this.showBulk = showBulk;
    }

    public List<QFilter> getCommonFilters() {
        return commonFilters;
    }

    public void setCommonFilters(List<QFilter> commonFilters) {
        this.commonFilters = commonFilters;
    }

    public List<Long> getCostObjectIds() {
        return costObjectIds;
    }

    public void setCostObjectIds(List<Long> costObjectIds) {
        this.costObjectIds = costObjectIds;
    }

    public Long getCostTypeId() {
        return costTypeId;
    }

    public void setCostTypeId(Long costTypeId) {
        this.costTypeId = costTypeId;
    }

    public List<Long> getProBillIds() {
        return proBillIds;
    }

    public void setProBillIds(List<Long> proBillIds) {
        this.proBillIds = proBillIds;
    }

    public List<String> getProBillNumbers() {
        return proBillNumbers;
    }

    public void setProBillNumbers(List<String> proBillNumbers) {
        this.proBillNumbers = proBillNumbers;
    }

    public Long getInvOrg() {
        return invOrg;
    }

    public void setInvOrg(Long invOrg) {
        this.invOrg = invOrg;
    }
}
