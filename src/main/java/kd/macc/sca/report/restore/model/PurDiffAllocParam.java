/*
 * Serializable holder for the purchase difference allocation report's filters and options. Setters
 * keep the objects passed in, and getters hand back the same objects. The two row handlers read
 * three values from it: the price precision for their calculation functions, needClearFields to
 * drop columns from the detail grouping keys, and allKeyCols, whose order decides the cost center
 * and period total levels and the sort keys. Defaults match the other report param: amount
 * precision 2, price precision 4, an empty clear-field set, and null lists and ids.
 */
package kd.macc.sca.report.restore.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PurDiffAllocParam implements Serializable {
	
	/**
	 * The fixed id stops Java serialization from deriving one from the class shape.
	 */
	private static final long serialVersionUID = 1L;
	
	//核算组织
	private List<Long> orgIds = null;
	//会计政策主体
    private List<Long> costaccountIds = null;
    //币别
    private Long currency = null;
    //金额精度
    private int amtprecision = 2;
    //单位成本精度
    private int pricePrecision = 4;
    //开始期间
    private Long startperiod = null;
    //结束期间
    private Long endperiod = null;
    //成本中心
    private List<Long> costcenterIds = null;
    //业务状态
    private String bizstatus = null;
    //成本对象
    private List<Long> costobjectIds = null;
    //产品
    private List<Long> productIds = null;
    //物料成本组标准
    private Long materialgrpstd;
    //物料成本组
    private List<Long> matGroupIds = null;
    //物料
    private List<Long> materials = null;
    //差异类型
    private List<String> diffTypes;
  //需要清空的明细值字段，字段对应的值在明细不显示
    private Set<String> needClearFields= new HashSet<>();
  //所有可能的key字段 按层级各有显示
    private List<String> allKeyCols = null;
   
    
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
	public int getAmtprecision() {
		return amtprecision;
	}
	public void setAmtprecision(int amtprecision) {
		this.amtprecision = amtprecision;
	}
	/**
	 * Defaults to 4 and is passed to the subtotal and unit calculation functions used by the row
	 * handlers.
	 */
	public int getPricePrecision() {
		return pricePrecision;
	}
	public void setPricePrecision(int pricePrecision) {
		this.pricePrecision = pricePrecision;
	}
	/**
	 * Returns the stored set itself. The group row handler removes these names from the context's
	 * show key set, so changes here change that grouping.
	 */
	public Set<String> getNeedClearFields() {
		return needClearFields;
	}
	public void setNeedClearFields(Set<String> needClearFields) {
		this.needClearFields = needClearFields;
	}
	/**
	 * Null until set, and the sum row handler iterates it with no null check. Its order matters:
	 * the helpers split it at a key, so [period, costcenter, material] split at costcenter gives
	 * [material] after it and [period] before it.
	 */
	public List<String> getAllKeyCols() {
		return allKeyCols;
	}
	public void setAllKeyCols(List<String> allKeyCols) {
		this.allKeyCols = allKeyCols;
	}
	
	
	
}
