/*
 * Computes, for one reduce group, the per-unit quantity, price and unit amount of every cost row
 * relative to the group's product row. The product row is the row whose element is 0. A first pass
 * buffers the rows and reads the product row's current, cumulative and, when those views are on,
 * transfer-in and purchase quantities. A second pass labels the product row and fills the derived
 * fields of each row through getDevideCal. Derived fields for a division by zero become zero.
 */
package kd.macc.sca.report.reduction;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.macc.sca.algox.utils.BigDecimalUtils;

public class CostRedutionDealFuncyion extends GroupReduceFunction {
    private static final long serialVersionUID = 1620364234833755136L;
    private CostReductionRptParam costReductionRptParam;

    public CostRedutionDealFuncyion(CostReductionRptParam costReductionRptParam) {
        this.costReductionRptParam = costReductionRptParam;
    }

    public RowMeta getResultRowMeta() {
        return this.sourceRowMeta;
    }

    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // Rows are buffered because the product row's quantities must be known before any row can
        // be derived, and the product row may appear anywhere in the group.
        List<RowX> targetRows = new ArrayList(10);
        int precision = this.costReductionRptParam.getAmtPrecision();
        int pricePrecision = this.costReductionRptParam.getPricePrecision();
        BigDecimal yearHeadSumQty = BigDecimal.ZERO;
        BigDecimal curHeadQty = BigDecimal.ZERO;
        BigDecimal purHeadQty = BigDecimal.ZERO;
        BigDecimal transinHeadQty = BigDecimal.ZERO;

        // The row with element 0 is the product row; its quantities are the base for the per-unit figures
        for (RowX row : iterable) {
            Long element = row.getLong(this.getSourceRowMeta().getFieldIndex("element"));
            // If several rows have element 0, the last one's quantities win. If none does, every
            // head quantity stays zero, so all per-qty and unit amount fields come out zero.
            if (element == 0L) {
                yearHeadSumQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(this.getSourceRowMeta().getFieldIndex("sumqty")));
                curHeadQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(this.getSourceRowMeta().getFieldIndex("curqty")));
                // Transfer-in and purchase head quantities are read only under the same flags that
                // later gate their calculations.
                if (this.costReductionRptParam.getViewTransinCost()) {
                    transinHeadQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(this.getSourceRowMeta().getFieldIndex("transinqty")));
                }

                if (this.costReductionRptParam.getViewPurCost()) {
                    purHeadQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(this.getSourceRowMeta().getFieldIndex("purqty")));
                }
            }

            targetRows.add(row);
        }

        for (RowX row : targetRows) {
            Long element = row.getLong(this.getSourceRowMeta().getFieldIndex("element"));
            // Only the product row gets the material and product-level captions and isproductrow
            // set to 1. Other rows keep their own element names.
            if (element == 0L) {
                int elementIndex = this.getSourceRowMeta().getFieldIndex("elementname");
                int subelementIndex = this.getSourceRowMeta().getFieldIndex("subelementname");
                String elementStr = ResManager.loadKDString("物料", "CostRedutionDealFuncyion_0", "macc-sca-report", new Object[0]);
                String subelementStr = ResManager.loadKDString("产品级", "CostRedutionDealFuncyion_1", "macc-sca-report", new Object[0]);
                row.set(elementIndex, elementStr);
                row.set(subelementIndex, subelementStr);
                row.set(this.getSourceRowMeta().getFieldIndex("isproductrow"), 1);
            }

            int curQtyIndex = this.getSourceRowMeta().getFieldIndex("curqty");
            BigDecimal curQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(curQtyIndex));
            int curAmtIndex = this.getSourceRowMeta().getFieldIndex("curamt");
            BigDecimal curAmt = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(curAmtIndex));
            int curPerQtyIndex = this.getSourceRowMeta().getFieldIndex("curperqty");
            // Per-unit quantity is always kept to 10 decimal places. For example, curQty 6 over a
            // head quantity of 2 gives 3.0000000000, and the product row itself gets 1.
            row.set(curPerQtyIndex, getDevideCal(curQty, curHeadQty, 10));
            int curPriceIndex = this.getSourceRowMeta().getFieldIndex("curprice");
            // Price divides amount by the row's own quantity, while unit amount divides it by the
            // product's quantity. With curAmt 300, curQty 6, head 2 and both precisions at 2,
            // price is 50.00 and unit amount is 150.00.
            row.set(curPriceIndex, getDevideCal(curAmt, curQty, pricePrecision));
            int curUnitAmtIndex = this.getSourceRowMeta().getFieldIndex("curunitamt");
            row.set(curUnitAmtIndex, getDevideCal(curAmt, curHeadQty, precision));
            int sumQtyIndex = this.getSourceRowMeta().getFieldIndex("sumqty");
            BigDecimal sumQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(sumQtyIndex));
            int sumAmtIndex = this.getSourceRowMeta().getFieldIndex("sumamt");
            BigDecimal sumAmt = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(sumAmtIndex));
            int sumPerQtyIndex = this.getSourceRowMeta().getFieldIndex("sumperqty");
            // Cumulative figures divide by the product row's cumulative quantity, not its current
            // one.
            row.set(sumPerQtyIndex, getDevideCal(sumQty, yearHeadSumQty, 10));
            int sumPriceIndex = this.getSourceRowMeta().getFieldIndex("sumprice");
            row.set(sumPriceIndex, getDevideCal(sumAmt, sumQty, pricePrecision));
            int sumUnitAmtIndex = this.getSourceRowMeta().getFieldIndex("sumunitamt");
            row.set(sumUnitAmtIndex, getDevideCal(sumAmt, yearHeadSumQty, precision));
            // When the transfer-in or purchase view is off, those fields are left exactly as they
            // arrived.
            if (this.costReductionRptParam.getViewTransinCost()) {
                int transinQtyIndex = this.getSourceRowMeta().getFieldIndex("transinqty");
                BigDecimal transinQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(transinQtyIndex));
                int transinAmtIndex = this.getSourceRowMeta().getFieldIndex("transinamt");
                BigDecimal transinAmt = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(transinAmtIndex));
                int transinPerQtyIndex = this.getSourceRowMeta().getFieldIndex("transinperqty");
                row.set(transinPerQtyIndex, getDevideCal(transinQty, transinHeadQty, 10));
                int transinPriceIndex = this.getSourceRowMeta().getFieldIndex("transinprice");
                row.set(transinPriceIndex, getDevideCal(transinAmt, transinQty, pricePrecision));
                int transinUnitAmtIndex = this.getSourceRowMeta().getFieldIndex("transinunitamt");
                row.set(transinUnitAmtIndex, getDevideCal(transinAmt, transinHeadQty, precision));
            }

            if (this.costReductionRptParam.getViewPurCost()) {
                int purQtyIndex = this.getSourceRowMeta().getFieldIndex("purqty");
                BigDecimal purQty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(purQtyIndex));
                int purAmtIndex = this.getSourceRowMeta().getFieldIndex("puramt");
                BigDecimal purAmt = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(purAmtIndex));
                int purPerQtyIndex = this.getSourceRowMeta().getFieldIndex("purperqty");
                row.set(purPerQtyIndex, getDevideCal(purQty, purHeadQty, 10));
                int purPriceIndex = this.getSourceRowMeta().getFieldIndex("purprice");
                row.set(purPriceIndex, getDevideCal(purAmt, purQty, pricePrecision));
                int purUnitAmtIndex = this.getSourceRowMeta().getFieldIndex("purunitamt");
                row.set(purUnitAmtIndex, getDevideCal(purAmt, purHeadQty, precision));
            }

            collector.collect(row);
        }

    }

    // Returns zero when dividing by zero
    private static BigDecimal getDevideCal(BigDecimal dividend, BigDecimal divisor, int precision) {
        // Results are rounded half up to the given scale. For example, 2 over 3 at scale 2 is
        // 0.67, and 10 over 0 is 0.
        return divisor.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : dividend.divide(divisor, precision, BigDecimal.ROUND_HALF_UP);
    }
}
