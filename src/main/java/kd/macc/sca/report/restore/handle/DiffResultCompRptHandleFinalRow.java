/*
 * Replaces the material-group columns of the report rows with groups looked up from the material
 * classification, but only in detail mode with materialgroup among the shown key columns;
 * otherwise the dataset passes through unchanged. Rows whose material is 0 first borrow their
 * product, and when possible the product number, as material, so they can still be matched. Both
 * row sets are then recombined and joined to the classified material set on material. The result
 * keeps the source fields and appends fresh materialgroup and materialgroupnum columns.
 */
package kd.macc.sca.report.restore.handle;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.report.restore.model.DiffResultCompParam;

/**
 * Description: 最终行数据处理
 * 
 */
public class DiffResultCompRptHandleFinalRow implements IDataXTransform {

    private ReportDataCtx ctx;
    
    private DiffResultCompParam reportParam;
    
    public DiffResultCompRptHandleFinalRow(DiffResultCompParam reportParam, ReportDataCtx ctx) {
        this.ctx = ctx;
        this.reportParam = reportParam;
    }

    @Override
    public DataSetX doTransform(DataSetX srcDataDsx) {
    	//物料分组
    	if(reportParam.isShowDetail() && ctx.getShowKeyCols().contains("materialgroup")) {
    		// The classification standard id and the selected group ids from the report parameters
    		// decide which materials and groups come back.
    		DataSet materialDs = MaterialGroupHelper.getClassifiedMaterialDataSet(reportParam.getMaterialgrpstd().longValue(), reportParam.getMatGroupIds());
    		//避免字段冲突（加上分类编码字段"materialgroupnum"）
    		materialDs = materialDs.select("material,materialgroup,materialgroupnumber as materialgroupnum");
    		DataSetX materialDsX = ctx.getCurrentJob().fromInput(new DataSetInput(materialDs));
    			
    		// The old group columns are dropped before the join so the looked-up ones can be
    		// appended under the same names without a clash.
    		srcDataDsx = srcDataDsx.removeFields("materialgroup","materialgroupnum");
    		//对于领料单等料工费来源物料为0单据的处理
    		DataSetX materialNullDsx = srcDataDsx.filter("material=0");
    		DataSetX materialNotNullDsx = srcDataDsx.filter("material>0"); 		
    		// Lookups with false give a negative index when a field is absent; if there is no
    		// product field, the zero-material rows are left as they are.
    		int materialNumIndex = materialNullDsx.getRowMeta().getFieldIndex("materialnum", false);
    		int productIndex = materialNullDsx.getRowMeta().getFieldIndex("product", false);
    		int productNumIndex = materialNullDsx.getRowMeta().getFieldIndex("productnum", false);
    		if(productIndex >= 0){
    			materialNullDsx = materialNullDsx.map(new MapFunction() {

					private static final long serialVersionUID = 1L;

					@Override
					public RowMeta getResultRowMeta() {
						return sourceRowMeta;
					}

					@Override
					public RowX map(RowX row) {
        				Long materialId = row.getLong(getSourceRowMeta().getFieldIndex("material"));
        				if(CadEmptyUtils.isEmpty(materialId)){
        					//根据产品进行映射
        					row.set(getSourceRowMeta().getFieldIndex("material"), row.get(getSourceRowMeta().getFieldIndex("product")));
        					//物料编码规则是单据类型，需要设置
        					if(materialNumIndex >= 0 && productNumIndex >= 0)
        						row.set(getSourceRowMeta().getFieldIndex("materialnum"), row.get(getSourceRowMeta().getFieldIndex("productnum")));
        				}
						return row;
					}

    			});
    		}
    		srcDataDsx = materialNullDsx.union(materialNotNullDsx);
    		
    		// Unlike the leftJoin used in the group-row step, this is a plain join on material, so
    		// a row whose material, or borrowed product, has no entry in the classified set does
    		// not reach the output.
    		srcDataDsx = srcDataDsx.join(materialDsX).on("material", "material")
				 .select(srcDataDsx.getRowMeta().getFieldNames(),new String[]{"materialgroup","materialgroupnum"});
    	}
    	return srcDataDsx;
    }

}
