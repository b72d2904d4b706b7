/*
 * Turns the report's filter form into an UnabSorbCalcParam at query time. verifyQuery reads the
 * form's data entity, copies single references as ids, multi-select references as id lists and the
 * remaining filters as they are. It then stores the result in the query parameter's custom map for
 * the data side.
 */
package kd.macc.sca.report.clac;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.macc.sca.common.rpt.UnabSorbCalcParam;

/**
 * 未吸收成本报表 过滤界面插件
 */
public class UnabSorbCalcRptPlugin extends AbstractReportFormPlugin {

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        super.verifyQuery(queryParam);
        UnabSorbCalcParam param = this.buildQueryParam(this.getModel().getDataEntity());
        // The key is the parameter class's full name, so the object is found under
        // UnabSorbCalcParam.class.getName(); each query puts a fresh one in its place.
        this.getQueryParam().getCustomParam().put(UnabSorbCalcParam.class.getName(), param);
        return true;
    }

    private UnabSorbCalcParam buildQueryParam(DynamicObject dataEntity) {
        UnabSorbCalcParam param = new UnabSorbCalcParam();
        param.setOrgId(getDynId(dataEntity, "org"));
        param.setCostAccountId(getDynId(dataEntity, "costaccount"));
        param.setPeriodIds(getDynValues(dataEntity, "mulperiod"));
        param.setManuOrgIds(getDynValues(dataEntity, "mulmanuorg"));
        param.setCostCenterGroupId(getDynId(dataEntity, "costcentergroup"));
        param.setCostCenterIds(getDynValues(dataEntity, "mulcostcenter"));
        param.setCostObjectIds(getDynValues(dataEntity, "mulcostobject"));
        param.setMaterialIds(getDynValues(dataEntity, "mulmaterial"));
        param.setBizStatus(dataEntity.getString("bizstatus"));
        param.setMaterialGrpStd(dataEntity.getDynamicObject("materialgrpstd"));
        param.setMaterialGroup(dataEntity.getDynamicObjectCollection("mulmaterialgroup"));
        param.setLevel(dataEntity.getInt("level"));
        param.setOnlyMaterialType(dataEntity.getBoolean("onlymaterialtype"));
        return param;
    }

    /**
     * Gives null for an empty reference instead of an id, so unset single filters reach the
     * parameter as null.
     */
    private Long getDynId(DynamicObject dataEntity, String key) {
        DynamicObject objDyn = dataEntity.getDynamicObject(key);
        if (objDyn == null) {
            return null;
        }
        return objDyn.getLong("id");
    }

    /**
     * Each multi-select row holds the chosen object under fbasedataid, and a row without it throws
     * on null. The ids keep the rows' order, and an empty selection yields an empty list.
     */
    private List<Long> getDynValues(DynamicObject dataEntity, String key) {
        DynamicObjectCollection objDyns = dataEntity.getDynamicObjectCollection(key);
        return objDyns.stream().map(t -> t.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
    }
}
