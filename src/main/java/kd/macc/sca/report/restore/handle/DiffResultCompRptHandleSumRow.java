/*
 * Adds the total rows of the comparison report and gives the whole dataset its final order. Each
 * row gets four ordinal columns. Cost-center totals (datatype "7"), period totals ("8") and
 * currency totals ("9") are then built in turn, each level summing the one before it when that
 * level exists. Each level is run through the unit function and merged into the rows. The
 * difference function then runs over all rows, and the ordinals set on each level drive the
 * closing orderBy, so totals land after the rows they sum.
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
import kd.macc.sca.report.restore.model.DiffResultCompParam;
import kd.macc.sca.report.restore.query.DiffResultCompRptSourceCf;

/**
 * 合计行，合计组，注意，不是小计行小计
 * 
 * 生成合计行逻辑：
 * 1、按组合计，生成合计行
 * 2、按组合计，对生成的合计行再汇总，依次生成成本中心、期间、币别合计行
 */
public class DiffResultCompRptHandleSumRow implements IDataXTransform {

    private DiffResultCompParam reportParam;
    
    private ReportDataCtx ctx;
    
    public DiffResultCompRptHandleSumRow(DiffResultCompParam reportParam, ReportDataCtx ctx) {
        this.ctx = ctx;
        this.reportParam = reportParam;
    }
    
    @Override
    public DataSetX doTransform(DataSetX srcDataDsx) {
    	// 添加合计排序字段
    	srcDataDsx = srcDataDsx.addFields(
    			new Field[] {	new Field("costobjectnumo", DataType.IntegerType),
    							new Field("costcenternumo", DataType.IntegerType),
    							new Field("periodnumo", DataType.IntegerType), 
    							new Field("allo", DataType.IntegerType)},
                    new Object[] {0, 0, 0, 0});
    	// 计算不同颗粒
    	srcDataDsx = srcDataDsx.map(new MapFunction() {

			private static final long serialVersionUID = 1L;

			@Override
			public RowMeta getResultRowMeta() {
				return sourceRowMeta;
			}

			@Override
			public RowX map(RowX row) {
				// Every row that is not a detail row (datatype "6") gets costobjectnumo 1, so
				// under the later "costobjectnumo desc" key those rows sort ahead of detail rows
				// with equal keys.
				String datatype = row.getString(sourceRowMeta.getFieldIndex("datatype"));
				if(!"6".equals(datatype))
					row.set(sourceRowMeta.getFieldIndex("costobjectnumo"), 1);
				return row;
			}
    		
    	});
    	//非明细模式，直接对大类合计后的数据再计算合计行数据
    	DataSetX compDataDsx = null;
    	// In detail mode only category rows (datatype "1") feed the totals, so the detail rows
    	// they already sum are not counted twice.
    	if(reportParam.isShowDetail())
    		compDataDsx = srcDataDsx.filter("datatype='1'");
    	else
    		compDataDsx = srcDataDsx;
    	//可以合并的字段（取合并起来的合计行）
    	Set<String> groupCols = new HashSet<>(ctx.getShowKeyCols());
    	//按成本中心合计
    	DataSetX costcenterDsx = null;
    	// A total level is built only when its column is a shown key.
    	if(groupCols.contains("costcenter")) {
        	//下级主键有时间与成本对象，计算后的数据返回下级主键为空，其余未变
        	List<String> inKeys = getDownKeyCols("costcenter");
        	// Keys after costcenter in the full key order are dropped and the rest are kept. With
        	// keys currency, period, costcenter, costobject and element all shown, cost-center
        	// totals group by currency, period and costcenter.
        	groupCols.removeAll(inKeys);
    		costcenterDsx = groupSumQtyField(compDataDsx, groupCols, ctx.getShowQtyCols(), "7", 0, 1, 0, 0);
    		costcenterDsx = costcenterDsx.map(new DiffResultCompRptCalcUnitFunction(reportParam.getPricePrecision()));
    		srcDataDsx = DataSetXHelper.unionIfRowDiff(srcDataDsx, costcenterDsx);
    	}
    	//按期间合计
    	DataSetX periodDsx = null;
    	// groupCols has already lost the columns after costcenter; it now also loses costcenter
    	// and everything else after period, which leaves currency and period in the example above.
    	if(groupCols.contains("period")) {
    		List<String> inKeys = getDownKeyCols("period");
    		groupCols.removeAll(inKeys);
    		// Builds on the cost-center totals when they exist, otherwise on the category rows.
    		if(costcenterDsx != null)
    			periodDsx = groupSumQtyField(costcenterDsx, groupCols, ctx.getShowQtyCols(), "8", 0, 0, 1, 0);
    		else
    			periodDsx = groupSumQtyField(compDataDsx, groupCols, ctx.getShowQtyCols(), "8", 0, 0, 1, 0);
    		periodDsx = periodDsx.map(new DiffResultCompRptCalcUnitFunction(reportParam.getPricePrecision()));
    		srcDataDsx = DataSetXHelper.unionIfRowDiff(srcDataDsx, periodDsx);
    	}
    	//按币别合计
    	DataSetX totalDsx = null;
    	// The currency total sums the lowest level already built, falling back to the input rows
    	// when no level was built.
    	if(periodDsx != null)
    		totalDsx = periodDsx;
    	else if(costcenterDsx != null)
    		totalDsx = costcenterDsx;
    	else
    		totalDsx = compDataDsx;
	    Set<String> groupFields = new HashSet<String>(16);
        groupFields.add("currency");
		// allo 1 marks these rows, and "allo asc" is the first sort key, so currency totals come
		// last.
		totalDsx = groupSumQtyField(totalDsx, groupFields, ctx.getShowQtyCols(), "9", 0, 0, 0, 1);
		totalDsx = totalDsx.map(new DiffResultCompRptCalcUnitFunction(reportParam.getPricePrecision()));
		srcDataDsx = DataSetXHelper.unionIfRowDiff(srcDataDsx, totalDsx);    	
		//计算合计行差异
		srcDataDsx = srcDataDsx.map(new DiffRptCommonCalcDiffSumFunction());
		//合计等数据处理后的最终排序
		List<String> orderFields = getSortField();
		// Input rows keep their 0 ordinals, so each total row sorts after the rows it sums.
		return srcDataDsx.orderBy(orderFields.toArray(new String[0]));
    }
    
    private List<String> getSortField() {
    	//取成本要素之前的主键字段参与排序
    	List<String> inKeys = getUpKeyCols("element");
    	List<String> orderFields = new ArrayList<>(10);
    	//合计行排后
    	orderFields.add("allo asc");
    	List<String> notSortField = Arrays.asList("currency","datatype");
    	List<String> hasOrderField = Arrays.asList("period","costcenter");
    	List<String> descField = Collections.singletonList("producttype");
    	for(String key : inKeys) {
    		if(ctx.getShowKeyCols().contains(key) && !notSortField.contains(key)) {
    			//现数据源中存在编码字段，会自动转换，如果单据类型（编码有前缀）时会进行排序
    		    if(!DiffResultCompRptSourceCf.ADD_NUM_FIELDS.contains(key)) {
    		    	// producttype sorts descending. A key in ADD_NUM_FIELDS adds no sort key of
    		    	// its own but can still add its numo key.
    		    	if(descField.contains(key))
    		    		orderFields.add(key + " desc");
    		    	else
    		    		orderFields.add(key + " asc");
    		    }
    		    //期间和成本中心还要添加排序字段（不做处理，从小到大输出）
    		    if(hasOrderField.contains(key))
    		    	orderFields.add(key+"numo asc");
    		}
    	}
    	// Within each block this puts rows with costobjectnumo 1 before the detail rows.
    	orderFields.add("costobjectnumo desc");
        if(reportParam.isShowDetail()) {
        	if(ctx.getShowKeyCols().contains("materialnum"))
        		orderFields.add("materialnum asc");
        	if(ctx.getShowKeyCols().contains("elementnum"))
        		orderFields.add("elementnum asc");
        	if(ctx.getShowKeyCols().contains("subelementnum"))
        		orderFields.add("subelementnum asc");
        }
		return orderFields;
    }
    
    /**
     * Returns the columns that follow inkey in getAllKeyCols order; inkey and inkey+"num" only set
     * the flag and are never returned. For example, [period, costcenter, costcenternum,
     * costobject] with "costcenter" gives [costobject], and a key that does not occur gives an
     * empty list.
     */
    private List<String> getDownKeyCols(String inkey) {
    	boolean isNeedJd = false;
    	List<String> inKeys = new ArrayList<String>(10);
    	for(String col : reportParam.getAllKeyCols()) {
    		if(!inkey.equals(col) && !(inkey + "num").equals(col)) {
    			if(isNeedJd)
    				inKeys.add(col);
    		}else {
    			isNeedJd = true;
    		}
    	}
    	return inKeys;
    }
    /**
     * Mirror of getDownKeyCols: returns the columns before the first inkey or inkey+"num"; if
     * neither occurs, every column is returned.
     */
    private List<String> getUpKeyCols(String inkey) {
    	boolean isNeedJd = false;
    	List<String> inKeys = new ArrayList<String>(10);
    	for(String col : reportParam.getAllKeyCols()) {
    		if(!inkey.equals(col) && !(inkey + "num").equals(col)) {
    			if(!isNeedJd)
    				inKeys.add(col);
    		}else {
    			isNeedJd = true;
    		}
    	}
    	return inKeys;
    }
    
    /**
     * Sums each qty field per groupFields and tags every result row with datatype and the four
     * ordinals. The result holds only the group fields, the sums and these tags.
     */
    private DataSetX groupSumQtyField(DataSetX srcDsx, Set<String> groupFields, Set<String> qtyFields,
    								  String datatype, int costobjectnumo, int costcenternumo, int periodnumo, int allo) {
		DataSetX sumDsx = null;
    	Grouper grouper = srcDsx.groupBy(groupFields.toArray(new String[0]));
		for (String showQtyCol : qtyFields) {
			if (sumDsx == null) {
				sumDsx = grouper.sum(showQtyCol);
			} else {
				sumDsx = sumDsx.sum(showQtyCol);
			}
		}
		//无需合计的列，返回空数据集
		if (sumDsx == null) {
			// With no qty fields, a filter that matches nothing yields an empty dataset, so the
			// union adds no total rows at that level.
			sumDsx = srcDsx.filter("1!=1");
		}
		return sumDsx.addFields(	new Field[]{new Field("datatype", DataType.StringType),
    					new Field("costobjectnumo", DataType.IntegerType),
    					new Field("costcenternumo", DataType.IntegerType),
    					new Field("periodnumo", DataType.IntegerType),
    					new Field("allo", DataType.IntegerType)},
    					new Object[]{datatype, costobjectnumo, costcenternumo, periodnumo, allo});
    }

}
