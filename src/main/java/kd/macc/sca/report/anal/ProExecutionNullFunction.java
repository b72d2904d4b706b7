/*
 * Row-level map step that either rescales resource quantities into hours or fills null columns
 * with defaults, depending on the deal type given at construction. Each call to map looks up field
 * positions by name in the source row metadata, edits the row in place and returns it, so the
 * output schema is the input schema unchanged. Deal type "1" rescales actualqty, "2" rescales
 * lastplanqty and planqty, and "3" rescales laststandardqty and standardqty. Any other value, null
 * included, runs the null-default branch.
 */
package kd.macc.sca.report.anal;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.cad.common.constants.ElementConstant;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.common.constants.ScaCommonConstant;

public class ProExecutionNullFunction extends MapFunction{
	
	private static final long serialVersionUID = 1L;
	/**
	 * Chooses the branch in map. It is compared with String.equals on literals, so a null or
	 * unrecognised value falls through to the default-filling branch instead of failing.
	 */
	private String dealType;
	
	public ProExecutionNullFunction(String dealType) {
		this.dealType = dealType;
	}
	

	/**
	 * Returning the source metadata means map may only change values and never add, drop or retype
	 * fields, so every value written must fit the existing column type.
	 */
	@Override
	public RowMeta getResultRowMeta() {
		return this.sourceRowMeta;
	}

	@Override
	public RowX map(RowX rowx) {
		if("1".equals(dealType)) {
			int resourceIndex = getSourceRowMeta().getFieldIndex("resource");
			Long resource = rowx.getLong(resourceIndex);
			int mfgElementIndex= getSourceRowMeta().getFieldIndex("mfgelement");
			Long mfgElement = rowx.getLong(mfgElementIndex);
			// Only rows with a non-empty resource and a manufacturing element equal to the
			// resource element constant are converted; every other row is returned untouched.
			if(CadEmptyUtils.isEmpty(resource) || !ElementConstant.RESOURCE_ID.equals(mfgElement)) {
				return rowx;
			}
			
			//按单位换算成小时
			int baseunitIndex = getSourceRowMeta().getFieldIndex("baseunit");
			Long baseunit = rowx.getLong(baseunitIndex);
			
			int actualqtyIndex = getSourceRowMeta().getFieldIndex("actualqty");
			// A null actual quantity is treated as zero, so a converted row with no quantity ends
			// up as zero rather than null.
			BigDecimal actualqty = BigDecimalUtils.getBigDecimalOrZero(rowx.getBigDecimal(actualqtyIndex));
			
			// Unit id 9 is divided by 60. For example, an actualqty of 90 becomes 1.5000000000 at
			// scale 10 with half-up rounding, then the unit is switched to HOUR and precision is
			// set to 2.
			if(baseunit.longValue() == 9L ) {
				//改单位 改精度
				rowx.set(actualqtyIndex, actualqty.divide(new BigDecimal(60), 10, BigDecimal.ROUND_HALF_UP));
				rowx.set(baseunitIndex, ScaCommonConstant.HOUR);
				rowx.set(getSourceRowMeta().getFieldIndex("precision"), 2);
			}
			
			// Unit id 8 is divided by 3600 instead, so 7200 becomes 2.0000000000; the two checks
			// are separate ifs, but one value can match only one of them.
			if(baseunit.longValue() == 8L ) {
				//改单位 改精度
				rowx.set(actualqtyIndex, actualqty.divide(new BigDecimal(3600), 10, BigDecimal.ROUND_HALF_UP));
				rowx.set(baseunitIndex, ScaCommonConstant.HOUR);
				rowx.set(getSourceRowMeta().getFieldIndex("precision"), 2);
			}
			
		}else if("2".equals(dealType)) {
			int resourceIndex = getSourceRowMeta().getFieldIndex("resource");
			Long resource = rowx.getLong(resourceIndex);
			int mfgElementIndex= getSourceRowMeta().getFieldIndex("mfgelement");
			Long mfgElement = rowx.getLong(mfgElementIndex);
			// Unlike deal type 1, a row whose manufacturing element is empty is also converted, as
			// long as it has a resource.
			if(CadEmptyUtils.isEmpty(resource) || (!ElementConstant.RESOURCE_ID.equals(mfgElement) && !CadEmptyUtils.isEmpty(mfgElement))) {
				return rowx;
			}
			
			//按单位换算成小时
			int baseunitIndex = getSourceRowMeta().getFieldIndex("baseunit");
			Long baseunit = rowx.getLong(baseunitIndex);
            // An empty base unit, unit 9, unit 8 or a unit already equal to HOUR all take the same
            // path, with both quantities divided by 60 (a planqty of 30 becomes 0.5000000000). The
            // empty check comes first, so longValue is never called on null. Any other unit leaves
            // the row unchanged.
            if (CadEmptyUtils.isEmpty(baseunit) 
            		|| baseunit.longValue() == 9L 
            		|| baseunit.longValue() == 8L
            		|| baseunit.longValue() == ScaCommonConstant.HOUR) {
            	int lastPlanQtyIndex = getSourceRowMeta().getFieldIndex("lastplanqty");
    			BigDecimal lastPlanQty = BigDecimalUtils.getBigDecimalOrZero(rowx.getBigDecimal(lastPlanQtyIndex));
    			
    			int planQtyIndex = getSourceRowMeta().getFieldIndex("planqty");
    			BigDecimal planQty = BigDecimalUtils.getBigDecimalOrZero(rowx.getBigDecimal(planQtyIndex));
    			
    			// The previous and current quantities are rescaled together so that both columns
    			// match the rewritten baseunit.
    			rowx.set(lastPlanQtyIndex, lastPlanQty.divide(new BigDecimal(60), 10, BigDecimal.ROUND_HALF_UP));
    			rowx.set(planQtyIndex, planQty.divide(new BigDecimal(60), 10, BigDecimal.ROUND_HALF_UP));
    			rowx.set(baseunitIndex, ScaCommonConstant.HOUR);
    			rowx.set(getSourceRowMeta().getFieldIndex("precision"), 2);
            }
		}else if("3".equals(dealType)) {
			int resourceIndex = getSourceRowMeta().getFieldIndex("resource");
			Long resource = rowx.getLong(resourceIndex);
			int mfgElementIndex= getSourceRowMeta().getFieldIndex("mfgelement");
			Long mfgElement = rowx.getLong(mfgElementIndex);
			// Uses the same eligibility rule as deal type 2, applied to the standard quantities
			// instead of the plan quantities.
			if(CadEmptyUtils.isEmpty(resource) || (!ElementConstant.RESOURCE_ID.equals(mfgElement) && !CadEmptyUtils.isEmpty(mfgElement))) {
				return rowx;
			}
			
			//按单位换算成小时
			int baseunitIndex = getSourceRowMeta().getFieldIndex("baseunit");
			Long baseunit = rowx.getLong(baseunitIndex);
			
            // Uses the same unit test and the same divisor of 60 as deal type 2.
            if (CadEmptyUtils.isEmpty(baseunit) 
            		|| baseunit.longValue() == 9L 
            		|| baseunit.longValue() == 8L
            		|| baseunit.longValue() == ScaCommonConstant.HOUR) {
            	int lastStandardQtyIndex = getSourceRowMeta().getFieldIndex("laststandardqty");
    			BigDecimal lastStandardQty = BigDecimalUtils.getBigDecimalOrZero(rowx.getBigDecimal(lastStandardQtyIndex));
    			
    			int standardQtyIndex = getSourceRowMeta().getFieldIndex("standardqty");
    			BigDecimal standardQty = BigDecimalUtils.getBigDecimalOrZero(rowx.getBigDecimal(standardQtyIndex));
    			
    			rowx.set(lastStandardQtyIndex, lastStandardQty.divide(new BigDecimal(60), 10, BigDecimal.ROUND_HALF_UP));
    			rowx.set(standardQtyIndex, standardQty.divide(new BigDecimal(60), 10, BigDecimal.ROUND_HALF_UP));
    			rowx.set(baseunitIndex, ScaCommonConstant.HOUR);
    			rowx.set(getSourceRowMeta().getFieldIndex("precision"), 2);
            }
		}else{
			//空字段设置默认值
			int tracknumbernum = getSourceRowMeta().getFieldIndex("tracknumbernum");
			if (rowx.get(tracknumbernum) == null) {
				rowx.set(tracknumbernum, "");
			}

			int mfgelement = getSourceRowMeta().getFieldIndex("mfgelement");
			if (rowx.get(mfgelement) == null) {
				rowx.set(mfgelement, 0L);
			}
			
			int mfgsubelement = getSourceRowMeta().getFieldIndex("mfgsubelement");
			if (rowx.get(mfgsubelement) == null) {
				rowx.set(mfgsubelement, 0L);
			}
			
			int mat = getSourceRowMeta().getFieldIndex("mat");
			if (rowx.get(mat) == null) {
				rowx.set(mat, 0L);
			}
			
			int matname = getSourceRowMeta().getFieldIndex("matname");
			if (rowx.get(matname) == null) {
				rowx.set(matname, "");
			}
			
			int matnum = getSourceRowMeta().getFieldIndex("matnum");
			if (rowx.get(matnum) == null) {
				rowx.set(matnum, "");
			}
			
			int matunit = getSourceRowMeta().getFieldIndex("matunit");
			if (rowx.get(matunit) == null) {
				rowx.set(matunit, 0L);
			}
			
			int resource = getSourceRowMeta().getFieldIndex("resource");
			if (rowx.get(resource) == null) {
				rowx.set(resource, 0L);
			}
			
			int resourcenum = getSourceRowMeta().getFieldIndex("resourcenum");
			if (rowx.get(resourcenum) == null) {
				rowx.set(resourcenum, "");
			}
			
			int resourcename = getSourceRowMeta().getFieldIndex("resourcename");
			if (rowx.get(resourcename) == null) {
				rowx.set(resourcename, "");
			}
			int matresource = getSourceRowMeta().getFieldIndex("matresource");
			if (rowx.get(matresource) == null) {
				rowx.set(matresource, "");
			}
			int matresourcenum = getSourceRowMeta().getFieldIndex("matresourcenum");
			if (rowx.get(matresourcenum) == null) {
				rowx.set(matresourcenum, "");
			}
			int inputqty = getSourceRowMeta().getFieldIndex("inputqty");
			if (rowx.get(inputqty) == null) {
				rowx.set(inputqty, BigDecimal.ZERO);
			}
			int outputqty = getSourceRowMeta().getFieldIndex("outputqty");
			if (rowx.get(outputqty) == null) {
				rowx.set(outputqty, BigDecimal.ZERO);
			}
			int outputqtysum = getSourceRowMeta().getFieldIndex("outputqtysum");
			if (rowx.get(outputqtysum) == null) {
				rowx.set(outputqtysum, BigDecimal.ZERO);
			}
			int actualamt = getSourceRowMeta().getFieldIndex("actualamt");
			if (rowx.get(actualamt) == null) {
				rowx.set(actualamt, BigDecimal.ZERO);
			}
			
			int baseunit = getSourceRowMeta().getFieldIndex("baseunit");
			if (rowx.get(baseunit) == null) {
				// A missing base unit falls back to the row's unit value, and a missing precision
				// below falls back to basprecision; if those source columns are null too, the
				// target stays null.
				rowx.set(baseunit, rowx.get(getSourceRowMeta().getFieldIndex("unit")));
			}
			
			int precision = getSourceRowMeta().getFieldIndex("precision");
			if (rowx.get(precision) == null) {
				rowx.set(precision, rowx.get(getSourceRowMeta().getFieldIndex("basprecision")));
			}
			
			int lastplanqty = getSourceRowMeta().getFieldIndex("lastplanqty");
			if (rowx.get(lastplanqty) == null) {
				rowx.set(lastplanqty, BigDecimal.ZERO);
			}
			
			int lastplanamt = getSourceRowMeta().getFieldIndex("lastplanamt");
			if (rowx.get(lastplanamt) == null) {
				rowx.set(lastplanamt, BigDecimal.ZERO);
			}
			
			int laststandardqty = getSourceRowMeta().getFieldIndex("laststandardqty");
			if (rowx.get(laststandardqty) == null) {
				rowx.set(laststandardqty, BigDecimal.ZERO);
			}
			
			int lastStandardamt = getSourceRowMeta().getFieldIndex("laststandardamt");
			if (rowx.get(lastStandardamt) == null) {
				rowx.set(lastStandardamt, BigDecimal.ZERO);
			}
		}
		
		// Deal types 1 to 3 also reach here with rows that passed eligibility but matched no unit
		// case, so those rows are returned unchanged.
		return rowx;
	}

}
