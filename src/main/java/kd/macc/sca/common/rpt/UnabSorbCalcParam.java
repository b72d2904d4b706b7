/*
 * Carries the filter of the unabsorbed-cost report from its filter form to the data side:
 * UnabSorbCalcRptPlugin.verifyQuery builds one per query and puts it into the query's custom
 * parameters under this class's full name. Single references are kept as Long ids, null when the
 * reference is empty, and multi-select references as id lists in form order. The material group
 * standard and groups keep the form's own objects.
 */
package kd.macc.sca.common.rpt;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * 未吸收成本报表参数
 */
public class UnabSorbCalcParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long orgId; // 组织id
    private Long costAccountId; // 账簿id
    /**
     * Several periods may be chosen, so this is a list, unlike the single period of the other
     * report filters.
     */
    private List<Long> periodIds; // 期间id
    private List<Long> manuOrgIds; // 生产组织id
    private Long costCenterGroupId; // 成本中心组
    private List<Long> costCenterIds; // 成本中心
    private List<Long> costObjectIds; // 成本对象
    private List<Long> materialIds; // 物料id
    private String bizStatus; // 业务状态
    /**
     * Unlike the id fields, the whole referenced object is kept, so readers take its id or other
     * properties from it themselves.
     */
    private DynamicObject materialGrpStd; // 物料分类标准
    /**
     * Kept as the form's entry rows rather than reduced to an id list like the other multi-select
     * filters.
     */
    private DynamicObjectCollection materialGroup; // 物料分类
    /**
     * The filter plugin fills it through getInt, so on that path it arrives as a number rather
     * than null.
     */
    private Integer level; // 物料分类级次，0 为不按级次
    private boolean onlyMaterialType; // 仅查看物料分类
    /**
     * Not filled by UnabSorbCalcRptPlugin.buildQueryParam; it stays null unless some caller sets
     * the list itself.
     */
    private List<QFilter> commonFilters; // 通用过滤条件

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public List<Long> getPeriodIds() {
        return periodIds;
    }

    public void setPeriodIds(List<Long> periodIds) {
        this.periodIds = periodIds;
    }

    public List<Long> getManuOrgIds() {
        return manuOrgIds;
    }

    public void setManuOrgIds(List<Long> manuOrgIds) {
        this.manuOrgIds = manuOrgIds;
    }

    public Long getCostCenterGroupId() {
        return costCenterGroupId;
    }

    public void setCostCenterGroupId(Long costCenterGroupId) {
        this.costCenterGroupId = costCenterGroupId;
    }

    public List<Long> getCostCenterIds() {
        return costCenterIds;
    }

    public void setCostCenterIds(List<Long> costCenterIds) {
        this.costCenterIds = costCenterIds;
    }

    public List<Long> getCostObjectIds() {
        return costObjectIds;
    }

    public void setCostObjectIds(List<Long> costObjectIds) {
        this.costObjectIds = costObjectIds;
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

    public DynamicObject getMaterialGrpStd() {
        return materialGrpStd;
    }

    public void setMaterialGrpStd(DynamicObject materialGrpStd) {
        this.materialGrpStd = materialGrpStd;
    }

    public DynamicObjectCollection getMaterialGroup() {
        return materialGroup;
    }

    public void setMaterialGroup(DynamicObjectCollection materialGroup) {
        this.materialGroup = materialGroup;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public boolean getOnlyMaterialType() {
        return onlyMaterialType;
    }

    public void setOnlyMaterialType(boolean onlyMaterialType) {
        this.onlyMaterialType = onlyMaterialType;
    }

    public List<QFilter> getCommonFilters() {
        return commonFilters;
    }

    public void setCommonFilters(List<QFilter> commonFilters) {
        this.commonFilters = commonFilters;
    }
}
