/*
 * Sets each row's diffsum for the start, curr, comp, end and total prefixes to the actual cost-up
 * amount minus the standard amount, with null read as zero.
 */
package kd.macc.sca.report.restore.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.utils.BigDecimalUtils;

public class DiffRptCommonCalcDiffSumFunction extends MapFunction {

	private static final long serialVersionUID = 1L;

	@Override
	public RowMeta getResultRowMeta() {
		return this.sourceRowMeta;
	}

	@Override
	public RowX map(RowX row) {
		calcDiffSum(row, "start");
		calcDiffSum(row, "curr");
		calcDiffSum(row, "comp");
		calcDiffSum(row, "end");
		calcDiffSum(row, "total");
		return row;
	}

	private void calcDiffSum(RowX row, String pre) {
		BigDecimal stdAmt = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex(pre + "amt")));
		BigDecimal actAmt = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex(pre + "actcostupamt")));
		// Example: compactcostupamt 120 and compamt 100 give compdiffsum 20; a negative result
		// means actcostupamt was below amt.
		row.set(sourceRowMeta.getFieldIndex(pre + "diffsum"), actAmt.subtract(stdAmt));
	}
}
