/*
 * Carries the purchase difference allocation report's query settings as a serializable bean. It
 * holds lists of organisation, cost account, cost centre, cost object, product, material group and
 * material ids, plus single currency, period and standard ids. It also holds the display model,
 * bill status, difference types, amount precision and four statistics switches. Each member is a
 * plain field with a getter and setter, with no checks and no copying.
 */
package kd.macc.sca.report.restore;

import java.io.Serializable;
import java.util.List;

/**
 * 采购差异分摊报表参数对象
 */
public class PurDiffAllocRptParam implements Serializable {
    /**
     * A fixed serialVersionUID stops Java serialization from deriving one from the class shape, so
     * adding members does not by itself change the stream version.
     */
    private static final long serialVersionUID = 1L;

    // 核算组织
    private List<Long> orgIds = null;
    // 成本账簿
    private List<Long> costaccountIds = null;
    // 本位币
    private Long currency = null;
    // 精度
    private int amtprecision = 2;
    // 开始期间
    private Long startperiod = null;
    // 结束期间
    private Long endperiod = null;
    // 成本中心
    private List<Long> costcenterIds = null;
    // 展示模式
    private String displaymodel = "1";
    // 单据状态
    private String bizstatus = null;
    // 成本对象
    private List<Long> costobjectIds = null;
    // 产品
    private List<Long> productIds = null;
    // 物料分类标准
    private Long materialgrpstd;
    // 产品大类（物料分组)
    private List<Long> matGroupIds = null;
    // 物料
    private List<Long> materials = null;
    // 差异类型
    private List<String> diffTypes;
    // 是否到物料按费用元素统计
    private boolean subelement;
    // 按物料显示明细
    private boolean detail;
    // 按物料分类统计
    private boolean materialgroup;
    // 按期间统计
    private boolean sumbyperiod;

    /**
     * Unset list fields start null, as does diffTypes, which has no initializer. Readers must
     * handle null as well as empty lists. The getters return the stored list itself, so a caller
     * that changes it changes this object.
     */
    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public List<Long> getCostaccountIds() {
        return costaccountIds;
    }

    public void setCostaccountIds(List<Long> costaccountIds) {
        this.costaccountIds = costaccountIds;
    }

    public Long getCurrency() {
        return currency;
    }

    public void setCurrency(Long currency) {
        this.currency = currency;
    }

    public Long getStartperiod() {
        return startperiod;
    }

    public void setStartperiod(Long startperiod) {
        this.startperiod = startperiod;
    }

    public Long getEndperiod() {
        return endperiod;
    }

    public void setEndperiod(Long endperiod) {
        this.endperiod = endperiod;
    }

    public List<Long> getCostcenterIds() {
        return costcenterIds;
    }

    public void setCostcenterIds(List<Long> costcenterIds) {
        this.costcenterIds = costcenterIds;
    }

    /**
     * displaymodel starts as "1" rather than null, so an object that never had its setter called
     * still reports that mode.
     */
    public String getDisplaymodel() {
        return displaymodel;
    }

    public void setDisplaymodel(String displaymodel) {
        this.displaymodel = displaymodel;
    }

    public String getBizstatus() {
        return bizstatus;
    }

    public void setBizstatus(String bizstatus) {
        this.bizstatus = bizstatus;
    }

    public List<Long> getCostobjectIds() {
        return costobjectIds;
    }

    public void setCostobjectIds(List<Long> costobjectIds) {
        this.costobjectIds = costobjectIds;
    }

    public List<Long> getProductIds() {
        return productIds;
    }

    public void setProductIds(List<Long> productIds) {
        this.productIds = productIds;
    }

    public Long getMaterialgrpstd() {
        return materialgrpstd;
    }

    public void setMaterialgrpstd(Long materialgrpstd) {
        this.materialgrpstd = materialgrpstd;
    }

    public List<Long> getMatGroupIds() {
        return matGroupIds;
    }

    public void setMatGroupIds(List<Long> matGroupIds) {
        this.matGroupIds = matGroupIds;
    }

    public List<Long> getMaterials() {
        return materials;
    }

    public void setMaterials(List<Long> materials) {
        this.materials = materials;
    }

    public List<String> getDiffTypes() {
        return diffTypes;
    }

    public void setDiffTypes(List<String> diffTypes) {
        this.diffTypes = diffTypes;
    }

    /**
     * The four switches are primitive booleans, so an unset switch reads false, not null.
     */
    public boolean isSubelement() {
        return subelement;
    }

    public void setSubelement(boolean subelement) {
        this.subelement = subelement;
    }

    public boolean isDetail() {
        return detail;
    }

    public void setDetail(boolean detail) {
        this.detail = detail;
    }

    public boolean isMaterialgroup() {
        return materialgroup;
    }

    public void setMaterialgroup(boolean materialgroup) {
        this.materialgroup = materialgroup;
    }

    public boolean isSumbyperiod() {
        return sumbyperiod;
    }

    public void setSumbyperiod(boolean sumbyperiod) {
        this.sumbyperiod = sumbyperiod;
    }

    /**
     * Precision starts at 2, and the setter stores any int it is given without bounds.
     */
    public int getAmtprecision() {
        return amtprecision;
    }

    public void setAmtprecision(int amtprecision) {
        this.amtprecision = amtprecision;
    }
}
