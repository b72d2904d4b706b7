/*
 * Holds the filter values of the diff allocation check-in report as plain serializable properties.
 * Nothing is checked, converted or defaulted here: object fields stay null and showdiffonly stays
 * false until a setter runs. The list and array setters keep the caller's own object, so later
 * changes made through that reference show through the getters.
 */
package kd.macc.sca.algox.restore.report;

import java.io.Serializable;
import java.util.List;

/**
 * Filter of the diff allocation check-in report (sca_diffallocinrpt): what DiffCheckInQueryHelper.queryDiff reads.
 */
public class DiffCheckInReportArgs implements Serializable {

    /**
     * A fixed version id keeps Java serialization from deriving one from the class shape, so
     * serialized forms survive compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    //核算组织
    private Long orgId;
    //成本账簿
    private Long costaccountId;
    //期间
    private Long period;
    //物料
    private List<Long> materials;
    //物料分类
    private List<Long> materialgroups;
    //物料分类标准
    private Long materialgrpstd;
    //仅显示有差额的行
    private boolean showdiffonly;
    //显示方式：1 物料，2 物料+配置号，3 物料+配置号+跟踪号
    private String displaymodel;
    //差异类型（P,Q,S,R,M,G,H,K,C,T,X,W,Y）
    private String[] diffTypes;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCostaccountId() {
        return costaccountId;
    }

    public void setCostaccountId(Long costaccountId) {
        this.costaccountId = costaccountId;
    }

    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }

    public List<Long> getMaterials() {
        return materials;
    }

    public void setMaterials(List<Long> materials) {
        this.materials = materials;
    }

    public List<Long> getMaterialgroups() {
        return materialgroups;
    }

    public void setMaterialgroups(List<Long> materialgroups) {
        this.materialgroups = materialgroups;
    }

    public Long getMaterialgrpstd() {
        return materialgrpstd;
    }

    public void setMaterialgrpstd(Long materialgrpstd) {
        this.materialgrpstd = materialgrpstd;
    }

    public boolean isShowdiffonly() {
        return showdiffonly;
    }

    public void setShowdiffonly(boolean showdiffonly) {
        this.showdiffonly = showdiffonly;
    }

    public String getDisplaymodel() {
        return displaymodel;
    }

    /**
     * Stored as given; the codes listed on the field are not validated, so an unknown value
     * reaches whatever reads it.
     */
    public void setDisplaymodel(String displaymodel) {
        this.displaymodel = displaymodel;
    }

    public String[] getDiffTypes() {
        return diffTypes;
    }

    public void setDiffTypes(String[] diffTypes) {
        this.diffTypes = diffTypes;
    }
}
