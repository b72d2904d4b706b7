/*
 * Fills unit prices on each row on its own for the start, curr, comp, end and total prefixes. Each
 * amount and actual cost-up amount is divided by the row's matching quantity and rounded half up
 * to priceprecision.
 */
package kd.macc.sca.report.restore.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.utils.BigDecimalUtils;

import org.apache.commons.lang3.StringUtils;

public class DiffResultCompRptCalcUnitFunction extends MapFunction {

	private static final long serialVersionUID = 1L;

	private int priceprecision = 4;

	/**
	 * Only the quantity column name gets this prefix; an empty or null constructor argument leaves
	 * it as the empty string.
	 */
	private String keyPre = "";

	public DiffResultCompRptCalcUnitFunction(int priceprecision) {
		super();
		this.priceprecision = priceprecision;
	}

	public DiffResultCompRptCalcUnitFunction(int priceprecision, String keyPre) {
		super();
		this.priceprecision = priceprecision;
		if (StringUtils.isNotEmpty(keyPre)) {
			this.keyPre = keyPre;
		}
	}

	@Override
	public RowMeta getResultRowMeta() {
		return this.sourceRowMeta;
	}

	@Override
	public RowX map(RowX row) {

		setUnitPrice("start", row);
		setUnitPrice("curr", row);
		setUnitPrice("comp", row);
		setUnitPrice("end", row);
		setUnitPrice("total", row);

		return row;
	}

	private void setUnitPrice(String startPre, RowX row) {
		// With keyPre "x" and prefix "comp", the divisor comes from "xcompqty" while the amounts
		// still come from "compamt" and "compactcostupamt"; a zero or null quantity returns early
		// and leaves both prices as they were.
		BigDecimal qty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex(String.format("%s%sqty", keyPre, startPre))));
		if (BigDecimal.ZERO.compareTo(qty) == 0) {
			return;
		}
		BigDecimal amt = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex(String.format("%samt", startPre))));
		BigDecimal actcostupamt = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex(String.format("%sactcostupamt", startPre))));
		// Example: compamt 7 over a quantity of 3 at precision 4 gives 2.3333.
		BigDecimal price = amt.divide(qty, priceprecision, BigDecimal.ROUND_HALF_UP);
		row.set(sourceRowMeta.getFieldIndex(startPre + "price"), price);
		BigDecimal actprice = actcostupamt.divide(qty, priceprecision, BigDecimal.ROUND_HALF_UP);
		row.set(sourceRowMeta.getFieldIndex(startPre + "actprice"), actprice);
	}
}
