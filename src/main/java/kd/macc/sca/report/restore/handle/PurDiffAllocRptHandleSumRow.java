/*
 * Adds total rows to the report and sorts everything so that totals follow their members. Only
 * datatype 1 rows feed the totals. They roll up to cost center totals (datatype 7), then period
 * totals (8), then one grand total per currency (9). Each level is built from the finest level
 * already built, and each time the key columns that follow the level's key in the param's
 * allKeyCols are dropped. All rows, totals included, pass through DiffRptCommonCalcDiffSumFunction
 * before sorting. The four numo fields exist only to steer the order built by getSortField.
 */
package kd.macc.sca.report.restore.handle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.sca.algox.utils.DataSetXHelper;
import kd.macc.sca.report.restore.function.DiffResultCompRptCalcUnitFunction;
import kd.macc.sca.report.restore.function.DiffRptCommonCalcDiffSumFunction;
import kd.macc.sca.report.restore.model.PurDiffAllocParam;
import kd.macc.sca.report.restore.query.PurDiffAllocSourceCf;

public class PurDiffAllocRptHandleSumRow implements IDataXTransform {

	private PurDiffAllocParam reportParam;
	private ReportDataCtx ctx;
	
	public PurDiffAllocRptHandleSumRow(PurDiffAllocParam reportParam,ReportDataCtx ctx) {
		this.ctx = ctx;
		this.reportParam=reportParam;
	}
	
	@Override
	public DataSetX doTransform(DataSetX srcDataDsx) {
		//增加排序辅助字段
		//sumnumo 合单子级标识
		//costcenternumo 成本中心合计标识
		//periodnumo 期间合计标识
		//allo 总计标识
		srcDataDsx = srcDataDsx.addFields(new Field[] { new Field("sumnumo", DataType.IntegerType),
				new Field("costcenternumo", DataType.IntegerType),new Field("periodnumo", DataType.IntegerType),
				new Field("allo", DataType.IntegerType)}, new Object[] { 0, 0 ,0 ,0}); 
		// Any row whose datatype is not 6 gets sumnumo 1, and the final "sumnumo desc" key sorts
		// these rows ahead of type 6 rows with equal keys.
		srcDataDsx = srcDataDsx.map(new MapFunction() {
			 
			private static final long serialVersionUID = 1L;

			@Override
			public RowMeta getResultRowMeta() {
				return this.sourceRowMeta;
			}
			@Override
			public RowX map(RowX row) {
				String datatype = row.getString(this.sourceRowMeta.getFieldIndex("datatype"));
				if (!"6".equals(datatype)) {
					row.set(this.sourceRowMeta.getFieldIndex("sumnumo"), 1);
				}
				return row;
			}
		});
		
		// 合计1 所有合单子级数据汇总
		DataSetX compDataDsx = srcDataDsx.filter("datatype='1'");
		// This is a copy, so the removals below leave the context's set untouched.
		Set<String> groupCols = new HashSet<String>(this.ctx.getShowKeyCols());
		//带上成本中心分组
		DataSetX costcenterDsx = null;
		if (groupCols.contains("costcenter")) {
			// Example: allKeyCols [period, costcenter, material] gives [material], so cost center
			// totals are grouped by the shown keys except material.
			List<String> inKeys = this.getDownKeyCols("costcenter");
			groupCols.removeAll(inKeys);
			// costcenternumo 1 on these rows combines with the "costcenternumo asc" sort key to
			// place each cost center total after that cost center's rows.
			costcenterDsx = groupSumQtyField(compDataDsx, groupCols, this.ctx.getShowQtyCols(), "7", 0, 1, 0, 0);
			costcenterDsx = costcenterDsx.map(new DiffResultCompRptCalcUnitFunction(
					reportParam.getPricePrecision()));
			srcDataDsx = DataSetXHelper.unionIfRowDiff(srcDataDsx, costcenterDsx);
		}
		//下钻到期间的合计 
		DataSetX periodDsx = null;
		// This check runs after the cost center removal. If period comes after costcenter in
		// allKeyCols, it has already been removed and no period level is built.
		if (groupCols.contains("period")) {
			List<String> inKeys = this.getDownKeyCols("period");
			groupCols.removeAll(inKeys);
			//如果上层有成本中心合计,使用成本中心的数据进行汇总
			if (null != costcenterDsx) {
				periodDsx = groupSumQtyField(costcenterDsx, groupCols, this.ctx.getShowQtyCols(), "8", 0, 0, 1, 0);
			} else {
				periodDsx = groupSumQtyField(compDataDsx, groupCols, this.ctx.getShowQtyCols(), "8", 0, 0, 1, 0);
			}
			//重新计算
			periodDsx = periodDsx.map(new DiffResultCompRptCalcUnitFunction(
					reportParam.getPricePrecision()));
			srcDataDsx = DataSetXHelper.unionIfRowDiff(srcDataDsx, periodDsx);
		}
		
		//计算总计 根据最后下钻的数据进行合计
		DataSetX totalDsx = null;
		// The grand total uses the last level built, falling back to the raw type 1 rows when
		// there are no cost center or period keys.
		if (null != periodDsx) {
			totalDsx = periodDsx;
		}else if(costcenterDsx!=null) {
			totalDsx = costcenterDsx;
		}else {
			totalDsx = compDataDsx;
		}
		//总计只用币别分组汇总
		Set<String> groupFields = new HashSet<>(16);
		// Grouping by currency alone yields one grand total row per currency. Its allo 1 puts it
		// last, because "allo asc" is the first sort key.
		groupFields.add("currency");
		totalDsx = groupSumQtyField(totalDsx, groupFields, this.ctx.getShowQtyCols(), "9", 0, 0, 0, 1);
		totalDsx = totalDsx.map(new DiffResultCompRptCalcUnitFunction(
				reportParam.getPricePrecision()));
		srcDataDsx = DataSetXHelper.unionIfRowDiff(srcDataDsx, totalDsx);
		//现在有合计以及合计之前的行
		srcDataDsx = srcDataDsx.map(new DiffRptCommonCalcDiffSumFunction());
		//排序
		List<String> orderFields = this.getSortField();
		return srcDataDsx.orderBy(orderFields.toArray(new String[0]));
	}
	
	//获取排序字段
	private List<String> getSortField(){
		// Only key columns that come before startqty in allKeyCols can become sort keys.
		List<String> inKeys = this.getUpKeyCols("startqty");
		
		List<String> orderFields = new ArrayList<>(10);
		orderFields.add("allo asc");
		
		List<String> notSortField = Arrays.asList("currency","datatype","unit");
		List<String> hasOrderField = Arrays.asList("period","costcenter");
		List<String> descField = Collections.singletonList("producttype");
		//只针对显示的字段进行排序，不显示的字段排序不了（视为相同的汇总）,
		for (String key : inKeys) {
			//带num字段不参与排序,需要参与排序是其对象值(被汇总字段)
			if (this.ctx.getShowKeyCols().contains(key)
					&& !notSortField.contains(key)
					&& !key.startsWith("element") && !key.startsWith("subelement")) {
				// A key in ADD_NUM_FIELDS gets no sort entry of its own, but period or costcenter
				// still get their numo entry below.
				if (!PurDiffAllocSourceCf.ADD_NUM_FIELDS.contains(key)) {
					if (descField.contains(key)) {
						orderFields.add(key + " desc");
					} else {
						orderFields.add(key + " asc");
					}
				}
				if (hasOrderField.contains(key)) {
					// The numo key comes right after its level key, so the level total (numo 1)
					// follows its member rows (numo 0).
					orderFields.add(key + "numo asc");
				}
			}
		}
		//排序合单子级标识
		orderFields.add("sumnumo desc");
		return orderFields;
	}
	
	/**
	 * Returns the columns after the first match of inkey or inkey + "num", or an empty list if
	 * neither appears. Example: [period, costcenternum, material] with "costcenter" gives
	 * [material].
	 */
	private List<String> getDownKeyCols(String inkey){
		
		boolean isNeedJd =false;
		List<String> inKeys = new ArrayList<>(10);
		for(String col:reportParam.getAllKeyCols()) {
			if(inkey.equals(col) || (inkey+"num").equals(col)) {
				isNeedJd = true;
				continue;
			}
			if(isNeedJd) {
				inKeys.add(col);
			}
		}
		return inKeys;
	}
	
	
	/**
	 * Returns the columns before the first match of inkey or inkey + "num", or every column if
	 * neither appears. Matching columns themselves are never included.
	 */
	private List<String> getUpKeyCols(String inkey){
		
		boolean isNeedJd =false;
		List<String> inKeys = new ArrayList<>(10);
		for(String col:reportParam.getAllKeyCols()) {
			if(inkey.equals(col) || (inkey+"num").equals(col)) {
				isNeedJd = true;
				continue;
			}
			if(!isNeedJd) {
				inKeys.add(col);
			}
		}
		return inKeys;
	}
	
	 //按指定分组字段汇总数量字段，并补上数据类型和排序辅助字段
    private DataSetX groupSumQtyField(DataSetX srcDsx, Set<String> groupFields, Set<String> qtyFields,
            String datatype,int sumnumo,int costcenternumo,int periodnumo,int allo) {
        DataSetX sumDsx = null;
        // The result holds only the group columns and the summed quantity columns. The five
        // constant fields are appended afterwards.
        Grouper grouper = srcDsx.groupBy(groupFields.toArray(new String[0]));
        for (String showQtyCol : qtyFields) {
            if (sumDsx == null) {
                sumDsx = grouper.sum(showQtyCol);
            } else {
                sumDsx = sumDsx.sum(showQtyCol);
            }
        }
        if (sumDsx == null) { 
        	//没有汇总字段时取空数据集
        	sumDsx = srcDsx.filter("1!=1");
        }
        return sumDsx.addFields(
                new Field[] { new Field("datatype", DataType.StringType),
                		new Field("sumnumo",DataType.IntegerType),new Field("costcenternumo",DataType.IntegerType),new Field("periodnumo",DataType.IntegerType),new Field("allo",DataType.IntegerType)},
                new Object[] { datatype,sumnumo,costcenternumo,periodnumo,allo});
    }

}
