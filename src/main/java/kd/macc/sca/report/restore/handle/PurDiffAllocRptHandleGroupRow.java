/*
 * Tags each report row with a datatype code, merges rows that share the same shown key columns and
 * datatype by summing the shown quantity columns, and then regroups the result into subtotal
 * groups. doTransform runs these steps in a fixed order: it sets datatype, merges through
 * groupSumAndMaxDeal, then drops datatype and every element or subelement column from the keys.
 * Each remaining group goes to PurDiffAllocCalcSubTotalFunction together with the param's price
 * precision and the context's quantity columns.
 */
package kd.macc.sca.report.restore.handle;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.exception.KDBizException;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.sca.report.restore.function.PurDiffAllocCalcSubTotalFunction;
import kd.macc.sca.report.restore.model.PurDiffAllocParam;

public class PurDiffAllocRptHandleGroupRow implements IDataXTransform  {

	private PurDiffAllocParam reportParam;
	private ReportDataCtx ctx;
	
	public PurDiffAllocRptHandleGroupRow(PurDiffAllocParam reportParam,ReportDataCtx ctx) {
		this.ctx = ctx;
		this.reportParam=reportParam;
	}
	
	@Override
	public DataSetX doTransform(DataSetX srcDataDsx) {
		// The need-clear fields are removed from this set further down, so they are not among the
		// merge keys.
		Set<String> detailShowCols = this.ctx.getShowKeyCols();
		//增加数据类型字段，datalinetype为5的行记为1，其余记为6
		srcDataDsx = srcDataDsx.addFields(new Field[] { new Field("datatype", DataType.StringType)},
				new Object[] { "6" });
		// The datatype field already exists at this point, so the map adds no columns and can
		// return the source row meta unchanged.
		srcDataDsx = srcDataDsx.map(new MapFunction() {
			 
			private static final long serialVersionUID = 1L;

			@Override
			public RowMeta getResultRowMeta() {
				return this.sourceRowMeta;
			}
			@Override
			public RowX map(RowX row) {
				String datalinetype = row.getString(sourceRowMeta.getFieldIndex("datalinetype"));
				if ("5".equals(datalinetype)) {
					row.set(sourceRowMeta.getFieldIndex("datatype"), "1");

				} else {
					// The else branch sets the value explicitly, so the result does not depend on
					// the "6" default added above.
					row.set(sourceRowMeta.getFieldIndex("datatype"), "6");
				}
				return row;
			}
		});

		//明细数据不显示冗余和动态字段的值
		detailShowCols.removeAll(this.reportParam.getNeedClearFields());
		//增加一个数据类型字段分区
		Set<String> groupCols = new HashSet<String>(detailShowCols);
		// Adding datatype keeps rows apart by type: two rows with equal shown keys but datatypes 1
		// and 6 stay as two rows instead of being summed into one.
		groupCols.add("datatype");
		// No max columns are passed, so only sums are taken; the output holds only the group
		// columns and the summed quantity columns.
		srcDataDsx = groupSumAndMaxDeal(srcDataDsx, groupCols.toArray(new String[0]), this.ctx.getShowQtyCols().toArray(new String[0]), null);
		
		// Datatype is dropped before the subtotal grouping, so each subtotal group can hold rows
		// of both types.
		groupCols.remove("datatype");
		//移除element和subelement开头的字段，按其余字段分组计算小计
		Set<String> needDelGroupCols = new HashSet<String>(10);
		for (String col : groupCols) {
			if (col.startsWith("element") || col.startsWith("subelement")) {
				needDelGroupCols.add(col);
			}
		}
		groupCols.removeAll(needDelGroupCols);
		// Each group holds every row that shares all remaining non-element keys, and the reduce
		// function sees that whole group at once.
		srcDataDsx= srcDataDsx.groupBy(groupCols.toArray(new String[0]))
                .reduceGroup(new PurDiffAllocCalcSubTotalFunction(this.reportParam.getPricePrecision(), ctx.getShowQtyCols()));
		return srcDataDsx;
	}
	
	/**
	 * Sums and maxes share one grouping: the first aggregate starts from the grouper and later
	 * ones chain onto that result. An empty key array throws. If both arrays are null or empty,
	 * the source comes back ungrouped.
	 */
	private DataSetX groupSumAndMaxDeal(DataSetX srcDataSetX, String[] groupArr, String[] sumArr, String[] maxArr) {
		if (groupArr.length == 0) {
            throw new KDBizException("group field is null");
        }
		DataSetX dataDsx = null;
		//按合单维度分类，汇总数量
        Grouper detailGrouper = srcDataSetX.groupBy(groupArr);
        if (sumArr != null) {
            for (String showQtyCol : sumArr) {
                if (dataDsx == null) {
                    dataDsx = detailGrouper.sum(showQtyCol);
                } else {
                    dataDsx = dataDsx.sum(showQtyCol);
                }
            }
        }
        if (maxArr!=null) {
        	//取最大值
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
