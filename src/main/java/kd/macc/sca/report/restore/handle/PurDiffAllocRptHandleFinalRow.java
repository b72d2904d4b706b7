/*
 * Refreshes materialgroup and materialgroupnum on the purchase-difference allocation rows from the
 * material classification. This happens unless the grouping standard in the parameters equals one
 * fixed id, in which case the rows pass through unchanged. Existing group columns are removed only
 * if present; then the rows are joined to the classified material set on material and the new
 * columns are appended.
 */
package kd.macc.sca.report.restore.handle;

import kd.bos.algo.DataSet;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.sca.report.restore.model.PurDiffAllocParam;

/**
 * Description: 最终行数据处理
 * 
 */
public class PurDiffAllocRptHandleFinalRow implements IDataXTransform {

    private ReportDataCtx ctx;
    
    private PurDiffAllocParam reportParam;
    
    public PurDiffAllocRptHandleFinalRow(PurDiffAllocParam reportParam, ReportDataCtx ctx) {
        this.ctx = ctx;
        this.reportParam = reportParam;
    }

    @Override
    public DataSetX doTransform(DataSetX srcDataDsx) {
    	//物料分组
    	if(reportParam.getMaterialgrpstd().longValue() != 730148448254487552L){
    		DataSet materialDs = MaterialGroupHelper.getClassifiedMaterialDataSet(reportParam.getMaterialgrpstd().longValue(), reportParam.getMatGroupIds());
    		//避免字段冲突（加上分类编码字段"materialgroupnum"）
    		materialDs = materialDs.select("material,materialgroup,materialgroupnumber as materialgroupnum");
    		DataSetX materialDsX = ctx.getCurrentJob().fromInput(new DataSetInput(materialDs));
    		
    		// With false, getFieldIndex gives a negative index for an absent field, so the removal
    		// below is skipped when the column is missing.
    		int index = srcDataDsx.getRowMeta().getFieldIndex("materialgroup", false);
    		int indexnum = srcDataDsx.getRowMeta().getFieldIndex("materialgroupnum", false);
    		if(index >= 0){
    			srcDataDsx = srcDataDsx.removeFields("materialgroup");
    		}
    		if(indexnum >= 0){
    			srcDataDsx = srcDataDsx.removeFields("materialgroupnum");
    		}
    		// Source field names are read after the removals, so the appended group columns are
    		// not repeated.
    		srcDataDsx = srcDataDsx.join(materialDsX).on("material", "material")
    				.select(srcDataDsx.getRowMeta().getFieldNames(),new String[]{"materialgroup","materialgroupnum"});
    	}
    	return srcDataDsx;
    }

}
