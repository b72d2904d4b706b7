/*
 * Serializable holder of the report's filter and display options, filled through setters and read
 * by CostReductionDataRowHandle during the transform. Several flags have two accessor pairs over
 * one field. setOlnySumRow/setOnlySumRow and getOlnySumRow/isOnlySumRow share onlySumRow, and
 * getOlnyMaterialType and isOnlyMaterialType share onlyMaterialType. topSumRow, viewTransinCost
 * and viewPurCost each accept a boxed or a primitive setter.
 */
package kd.macc.sca.report.reduction;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class CostReductionRptParam implements Serializable {

    private static final long serialVersionUID = 1000707572921057280L;

    private List<Long> orgIds;
    private List<Long> costAccountIds;
    private List<Long> prdOrgIds;
    private List<Long> storageOrgUnitIds;
    private Long currencyId;
    private Integer amtPrecision;
    private Integer pricePrecision;
    /**
     * The handler joins these ids into an in-clause and builds one year-to-date block per id.
     */
    private List<Long> periodids;//期间
    /**
     * Period id to its year, looked up per selected period for the year-to-date filter, so it
     * should hold every id in periodids.
     */
    private Map<Long, Integer> periodYearMap;
    private List<Long> mulProductIds;
    /**
     * The handler compares this against a fixed id after unboxing, so it must be set before the
     * transform runs.
     */
    private Long materialGrpStdId;//物料分类标准ID
    /**
     * Passed with materialGroup to the material classification lookup that supplies group and
     * groupname.
     */
    private DynamicObject materialGrpStd;
    private List<Long> mulMaterialGroupId;
    private DynamicObjectCollection materialGroup;
    private List<Long> mulMaterialIds;
    /**
     * When true, detail rows are emptied and only subtotal and total rows remain.
     */
    private boolean onlySumRow;
    /**
     * Rolls rows up to material category and switches the sort to category order.
     */
    private boolean onlyMaterialType;
    /**
     * Puts total rows at the top instead of the bottom.
     */
    private boolean topSumRow;
    /**
     * This flag and viewPurCost add transfer-in and purchase quantity and amount columns to the
     * subtotal and total sums.
     */
    private boolean viewTransinCost;
    private boolean viewPurCost;
    /**
     * Keeps level in the grouping key, picks the level column set for category roll-up, and
     * enables the unit amount pass.
     */
    private boolean isLevelRpt;
    private List<Integer> periodyears;
    private Integer displayLevel;

    public void setOrgIds(List<Long> orgIds){
        this.orgIds = orgIds;
    }
    public List<Long> getOrgIds(){
        return orgIds;
    }

    public void setCostAccountIds(List<Long> costAccountIds){
        this.costAccountIds = costAccountIds;
    }
    public List<Long> getCostAccountIds(){
        return costAccountIds;
    }

    public void setPrdOrgIds(List<Long> prdOrgIds) {
        this.prdOrgIds = prdOrgIds;
    }

    public List<Long> getPrdOrgIds() {
        return prdOrgIds;
    }

    public void setStorageOrgUnitIds(List<Long> storageOrgUnitIds) {
        this.storageOrgUnitIds = storageOrgUnitIds;
    }

    public List<Long> getStorageOrgUnitIds() {
        return storageOrgUnitIds;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setMulProductIds(List<Long> mulProductIds) {
        this.mulProductIds = mulProductIds;
    }

    public List<Long> getMulProductIds() {
        return mulProductIds;
    }

    public List<Long> getPeriodids() {
        return periodids;
    }

    public void setPeriodids(List<Long> periodids) {
        this.periodids = periodids;
    }

    public Long getMaterialGrpStdId() {
        return materialGrpStdId;
    }

    public void setMaterialGrpStdId(Long materialGrpStdId) {
        this.materialGrpStdId = materialGrpStdId;
    }

    public List<Long> getMulMaterialGroupId() {
        return mulMaterialGroupId;
    }

    public void setMulMaterialGroupId(List<Long> mulMaterialGroupId) {
        this.mulMaterialGroupId = mulMaterialGroupId;
    }

    public void setMulMaterialIds(List<Long> mulMaterialIds) {
        this.mulMaterialIds = mulMaterialIds;
    }

    public List<Long> getMulMaterialIds() {
        return mulMaterialIds;
    }

    /**
     * Writes the same field as setOnlySumRow.
     */
    public void setOlnySumRow(boolean olnySumRow) {
        this.onlySumRow = olnySumRow;
    }

    public boolean getOlnySumRow() {
        return onlySumRow;
    }

    public void setOnlyMaterialType(boolean onlyMaterialType) {
        this.onlyMaterialType = onlyMaterialType;
    }

    /**
     * Same field as isOnlyMaterialType, returned boxed.
     */
    public Boolean getOlnyMaterialType() {
        return onlyMaterialType;
    }

    /**
     * Boxed setters unbox into primitive fields, so passing null throws a NullPointerException;
     * boxed getters never return null.
     */
    public void setTopSumRow(Boolean topSumRow) {
        this.topSumRow = topSumRow;
    }

    public Boolean getTopSumRow() {
        return topSumRow;
    }

    public void setViewTransinCost(Boolean viewTransinCost) {
        this.viewTransinCost = viewTransinCost;
    }

    public Boolean getViewTransinCost() {
        return viewTransinCost;
    }

    public void setViewPurCost(Boolean viewPurCost) {
        this.viewPurCost = viewPurCost;
    }

    public Boolean getViewPurCost() {
        return viewPurCost;
    }

    public boolean isOnlySumRow() {
        return onlySumRow;
    }

    public void setOnlySumRow(boolean onlySumRow) {
        this.onlySumRow = onlySumRow;
    }

    /**
     * doTransform reads this several times, and its value decides whether level leaves the key and
     * which sort order applies.
     */
    public boolean isLevelRpt() {
        return isLevelRpt;
    }

    public void setLevelRpt(boolean isLevelRpt) {
        this.isLevelRpt = isLevelRpt;
    }

    public boolean isOnlyMaterialType() {
        return onlyMaterialType;
    }

    public void setTopSumRow(boolean topSumRow) {
        this.topSumRow = topSumRow;
    }

    public void setViewTransinCost(boolean viewTransinCost) {
        this.viewTransinCost = viewTransinCost;
    }

    public void setViewPurCost(boolean viewPurCost) {
        this.viewPurCost = viewPurCost;
    }

    public Integer getAmtPrecision() {
        return amtPrecision;
    }

    public void setAmtPrecision(Integer amtPrecision) {
        this.amtPrecision = amtPrecision;
    }

    public Integer getPricePrecision() {
        return pricePrecision;
    }

    public void setPricePrecision(Integer pricePrecision) {
        this.pricePrecision = pricePrecision;
    }

    public List<Integer> getPeriodyears() {
        return periodyears;
    }

    public void setPeriodyears(List<Integer> periodyears) {
        this.periodyears = periodyears;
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

    public Map<Long, Integer> getPeriodYearMap() {
        return periodYearMap;
    }

    public void setPeriodYearMap(Map<Long, Integer> periodYearMap) {
        this.periodYearMap = periodYearMap;
    }

    public Integer getDisplayLevel() {
        return displayLevel;
    }

    public void setDisplayLevel(Integer displayLevel) {
        this.displayLevel = displayLevel;
    }
}
