/*
 * Builds the grouped rows of the difference-result comparison report from summed detail data. Each
 * row first gets its cost object's completion quantities (the pro fields) by a left join on period
 * and cost object, then goes through unallocated-difference handling. In detail mode it then
 * produces summed detail rows (datatype "6") plus category rows (datatype "1") and hands each
 * category group to the subtotal function. Otherwise it collapses straight to category rows and
 * runs the unit function over them. Two private helpers do the grouping, failing fast when no
 * group field is given.
 */
package kd.macc.sca.report.restore.handle;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.exception.KDBizException;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.DataSetXHelper;
import kd.macc.sca.report.restore.function.DiffResultCompRptCalcSubTotalFunction;
import kd.macc.sca.report.restore.function.DiffResultCompRptCalcUnitFunction;
import kd.macc.sca.report.restore.function.DiffResultCompRptDealUnallocdiffFunction;
import kd.macc.sca.report.restore.model.DiffResultCompParam;

/**
 * Description: 组内明细处理数据
 * 
 */
public class DiffResultCompRptHandleGroupRow implements IDataXTransform {
    
    private DiffResultCompParam reportParam;
    
    private ReportDataCtx ctx;
    
    /**
     * Completion quantities per period and cost object; this is wrapped as a DataSetX inside the
     * current job on each doTransform call.
     */
    private DataSet costobejctCompDs;
    
    /**
     * qtyArray and proQtyArray are parallel: each pro field is the qty name prefixed with "pro",
     * which the map functions rely on to copy pro values into qty fields.
     */
    private static final String[] qtyArray = new String[] {"startqty", "currqty", "compqty", "endqty", "totalqty"};
    private static final String[] proQtyArray = new String[] {"prostartqty", "procurrqty", "procompqty", "proendqty", "prototalqty"};
    
    public DiffResultCompRptHandleGroupRow(DiffResultCompParam reportParam, ReportDataCtx ctx, DataSet costobejctCompDs) {
        this.ctx = ctx;
        this.reportParam = reportParam;
        this.costobejctCompDs = costobejctCompDs;
    }

    @Override
    public DataSetX doTransform(DataSetX srcDataDsx) {
    	
    	DataSetX costobejctCompDsX = ctx.getCurrentJob().fromInput(new DataSetInput(costobejctCompDs));
    	// The left join keeps rows with no matching cost object; their pro fields are then null,
    	// which the later maps turn into zero through getBigDecimalOrZero.
    	srcDataDsx = srcDataDsx.leftJoin(costobejctCompDsX).on("period", "period").on("costobject", "costobject")
    			.select(srcDataDsx.getRowMeta().getFieldNames(), proQtyArray);
    	//处理未分配差异字段，置空下的一些数据
    	Set<String> detailShowCols = ctx.getShowKeyCols();
        // The condition reduces to: not displaying the unallocated difference, or isunallocdiff
        // being a shown key column; the function gets true as its second argument only in the
        // first case.
        if(!reportParam.isDisplayUnallocDiff()
        		|| (reportParam.isDisplayUnallocDiff() && detailShowCols.contains("isunallocdiff"))) {
        	srcDataDsx = srcDataDsx.map(new DiffResultCompRptDealUnallocdiffFunction(ctx.getShowQtyCols(),!reportParam.isDisplayUnallocDiff()));
        }
        if(reportParam.isShowDetail()) {
        	//展开分组，明细行按照大类合计
        	Set<String> compShowCols=new HashSet<>(detailShowCols);
        	compShowCols.removeAll(reportParam.getDetailCols());
        	// Fields to clear are taken out of the detail grouping keys, so they are not carried
        	// into the summed detail rows.
        	detailShowCols.removeAll(reportParam.getNeedClearFields());
        	//明细行合计，仅展开对应分组字段生成合计行，其余字段全置空
        	DataSetX detailDataDsx = groupSumAndMaxDeal(srcDataDsx, detailShowCols.toArray(new String[0]), ctx.getShowQtyCols().toArray(new String[0]), null);
        	detailDataDsx = detailDataDsx.addFields(new Field[] {new Field("datatype", DataType.StringType)}, new Object[] {"6"});
        	
        	//按大类合计，仅展开对应分组字段，置空明细字段，合计数量，生成大类合计行
        	DataSetX comtDataDsx = groupDeal(srcDataDsx, compShowCols.toArray(new String[0]), 2, proQtyArray);
        	//对于金额等字段要全部置空的处理
        	if(!CadEmptyUtils.isEmpty(reportParam.getNeedClearFields())){
        		compShowCols.removeAll(reportParam.getNeedClearFields());
        		// When some fields must be cleared, the category rows are regrouped without them,
        		// and the pro quantities are summed across the merged groups.
        		comtDataDsx = groupSumAndMaxDeal(comtDataDsx, compShowCols.toArray(new String[0]), proQtyArray, null);
        	}	
        	comtDataDsx = comtDataDsx.addFields(new Field[] {new Field("datatype", DataType.StringType)}, new Object[] {"1"});
        	// Category rows have no qty columns after grouping, so these are added as zero and
        	// then overwritten from the matching pro fields in the map below.
        	comtDataDsx = comtDataDsx.addFields(new Field[] {
        			new Field("startqty", DataType.BigDecimalType),
        			new Field("currqty", DataType.BigDecimalType),
        			new Field("compqty", DataType.BigDecimalType),
        			new Field("endqty", DataType.BigDecimalType),
        			new Field("totalqty", DataType.BigDecimalType)}, 
        			new Object[] {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
        	comtDataDsx = comtDataDsx.map(new MapFunction() {

				private static final long serialVersionUID = 1L;

				@Override
				public RowMeta getResultRowMeta() {
					return sourceRowMeta;
				}

				@Override
				public RowX map(RowX row) {
					for(String qtyField : qtyArray)
						row.set(sourceRowMeta.getFieldIndex(qtyField), BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex(("pro" + qtyField)))));
					return row;
				}
			});
        	//区分大类合计
        	detailDataDsx = DataSetXHelper.unionIfRowDiff(detailDataDsx, comtDataDsx);
        	//按大类合计展开，计算小计 
        	srcDataDsx = detailDataDsx.groupBy(compShowCols.toArray(new String[0]))
        			.reduceGroup(new DiffResultCompRptCalcSubTotalFunction(reportParam.getPricePrecision(), ctx.getShowQtyCols()));
        }else {
        	//不展开分组，直接按分组字段合计
        	srcDataDsx = groupSumAndMaxDeal(srcDataDsx, detailShowCols.toArray(new String[0]), ctx.getShowQtyCols().toArray(new String[0]),  proQtyArray);
        	// The grouping above sums the shown quantities and takes the max of the pro fields
        	// over the full key set, so repeated cost-object quantities collapse to one value; the
        	// clearing fields are then dropped from the keys for the second grouping.
        	detailShowCols.removeAll(reportParam.getNeedClearFields());
        	srcDataDsx = srcDataDsx.map(new MapFunction() {

				private static final long serialVersionUID = 1L;

				@Override
				public RowMeta getResultRowMeta() {
					return sourceRowMeta;
				}

				@Override
				public RowX map(RowX row) {
					//没有大类行数量影响因子，所以手动汇总
					for(String qtyField : qtyArray)
						row.set(sourceRowMeta.getFieldIndex(qtyField), BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex(("pro" + qtyField)))));
					return row;
				}

        	});
        	// The second grouping, over the reduced keys, sums the shown quantities, which now
        	// include the qty fields just set from pro values, while the pro fields again take the
        	// max.
        	srcDataDsx = groupSumAndMaxDeal(srcDataDsx, detailShowCols.toArray(new String[0]), ctx.getShowQtyCols().toArray(new String[0]), proQtyArray);
        	// This runs after the final grouping, so it works on the summed rows, using the
        	// report's price precision.
        	srcDataDsx = srcDataDsx.map(new DiffResultCompRptCalcUnitFunction(reportParam.getPricePrecision()));
        	srcDataDsx = srcDataDsx.addFields(new Field[] {new Field("datatype", DataType.StringType)}, new Object[] {"1"});
        	
        }
        return srcDataDsx;
    }
    
    /**
     * Groups by groupArr and either sums (oper 1) or takes the max (any other oper) of each
     * operArr field, chaining the aggregations on one grouping. With an empty operArr the source
     * is returned ungrouped; an empty groupArr throws KDBizException.
     */
    private DataSetX groupDeal(DataSetX srcDataSetX, String[] groupArr, int oper, String[] operArr) {
		if (groupArr.length == 0) {
			throw new KDBizException("group field is null");
		}

		DataSetX dataDsx = null;
		Grouper detailGrouper = srcDataSetX.groupBy(groupArr);
		for (String showQtyCol : operArr) {
			if (oper==1) {
				if (dataDsx == null) {
					dataDsx = detailGrouper.sum(showQtyCol);
				} else {
					dataDsx = dataDsx.sum(showQtyCol);
				}
			} else {
				if (dataDsx == null) {
					dataDsx = detailGrouper.max(showQtyCol);
				} else {
					dataDsx = dataDsx.max(showQtyCol);
				}
			}
		}
		if (dataDsx == null) {
			return srcDataSetX;
		}
		
		return dataDsx;
	}
	
	/**
	 * 明细区分行数据处理，将数据合计起来，生成合计行
	 * @param srcDataSetX
	 * @param groupArr
	 * @param sumArr
	 * @param maxArr
	 * @return
	 */
	private DataSetX groupSumAndMaxDeal(DataSetX srcDataSetX, String[] groupArr, String[] sumArr, String[] maxArr) {
		// All sumArr fields are aggregated before the maxArr fields on one grouping. Either array
		// may be null, and if both are null or empty the source comes back ungrouped.
		if (groupArr.length == 0) {
			throw new KDBizException("group field is null");
		}

		DataSetX dataDsx = null;
		Grouper detailGrouper = srcDataSetX.groupBy(groupArr);
		if(sumArr != null) {
			for (String showQtyCol : sumArr) {
				if (dataDsx == null) {
					dataDsx = detailGrouper.sum(showQtyCol);
				} else {
					dataDsx = dataDsx.sum(showQtyCol);
				}
			}
		}
		if(maxArr != null) {
			for (String showQtyCol : maxArr) {
				if (dataDsx == null) {
					dataDsx = detailGrouper.max(showQtyCol);
				} else {
					dataDsx = dataDsx.max(showQtyCol);
				}
			}
		}
		
		if (dataDsx == null) {
			return srcDataSetX;
		}
		
		return dataDsx;
	}
}
