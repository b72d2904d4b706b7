/*
 * Produces a subtotal row for each group and reprices the group against it. reduce buffers the
 * rows and uses the datatype "1" row as the subtotal, or else a copy of the first row. It resets
 * the subtotal's amount fields to zero and adds every detail row's amounts into them. setUnitPrice
 * then divides amounts by the subtotal's quantities, first for the subtotal itself and then for
 * each detail, and the details are collected ahead of the subtotal row.
 */
package kd.macc.sca.report.restore.function;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.utils.BigDecimalUtils;

public class PurDiffAllocCalcSubTotalFunction extends GroupReduceFunction {
    private static final long serialVersionUID = 1L;
    /**
     * Decimal places of every price and actual price, rounded half up.
     */
    private int priceprecision = 4;

    private Set<String> qtyCols = new HashSet<>(); //需求合计字段（价格字段也需合计，合计后重新计算价格）

    /**
     * Quantity columns are never summed; the subtotal keeps the quantities it already holds.
     */
    private final static String[] qtyArray = {"startqty", "currqty", "compqty", "endqty", "totalqty"};

    public PurDiffAllocCalcSubTotalFunction(int priceprecision, Set<String> qtyCols){
        super();
        this.priceprecision = priceprecision;
        this.qtyCols = qtyCols;
    }
    @Override
    public RowMeta getResultRowMeta() {
        return this.sourceRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // Buffered because the group is walked four times; at least one row is needed for the
        // get(0) fallback.
        List<RowX> listRows = Lists.newArrayList();
        for (RowX row:iterable){
            listRows.add(row);
        }
        RowX compRow = null;
        for(RowX row : listRows) {
            if ("1".equals(row.getString(sourceRowMeta.getFieldIndex("datatype")))) {
                compRow = row;
            }
        }
        if(compRow == null) {
            // The copy keeps the first row's quantity values, so with no datatype "1" row every
            // price in the group is divided by that row's quantities.
            compRow = listRows.get(0).copy();
        }
        Set<String> amtQtys = new HashSet<>(qtyCols);
        amtQtys.removeAll(Arrays.asList(qtyArray));
        //汇总行的金额字段设置为0，避免重复累加计算；
        for(String col : amtQtys) {
            compRow.set(sourceRowMeta.getFieldIndex(col), BigDecimal.ZERO);
        }
        // Example: detail compamt values 10 and 15 leave the subtotal's compamt at 25 after the
        // reset above.
        for(RowX row : listRows){
            if("1".equals(row.getString(sourceRowMeta.getFieldIndex("datatype"))))
                continue;
            for(String col : amtQtys){
                int index = sourceRowMeta.getFieldIndex(col);
                BigDecimal amt = BigDecimalUtils.getBigDecimalOrZero(compRow.getBigDecimal(index));
                compRow.set(index, amt.add(BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(index))));
            }
        }

        // The subtotal's prices come from its summed amounts over its own quantities.
        setUnitPrice("start",compRow,compRow);
        setUnitPrice("curr",compRow,compRow);
        setUnitPrice("comp",compRow,compRow);
        setUnitPrice("end",compRow,compRow);
        setUnitPrice("total",compRow,compRow);
        for(RowX row : listRows) {
            if("1".equals(row.getString(sourceRowMeta.getFieldIndex("datatype"))))
                continue;
            // Detail prices use the subtotal quantity as the divisor: a detail compamt of 6 over
            // subtotal compqty 4 gives compprice 1.5000 at precision 4.
            setUnitPrice("start",compRow,row);
            setUnitPrice("curr",compRow,row);
            setUnitPrice("comp",compRow,row);
            setUnitPrice("end",compRow,row);
            setUnitPrice("total",compRow,row);
        }

        for(RowX row : listRows) {
            if("1".equals(row.getString(sourceRowMeta.getFieldIndex("datatype"))))
                continue;
            collector.collect(row);
        }
        // Collected last, so the subtotal follows all of its details.
        collector.collect(compRow);
    }

    private void setUnitPrice(String startPre,RowX compRowX,RowX detailRowX){
        // A zero or null subtotal quantity skips this prefix, leaving price and actprice as they
        // were and avoiding division by zero.
        BigDecimal qty = BigDecimalUtils.getBigDecimalOrZero(compRowX.getBigDecimal(sourceRowMeta.getFieldIndex(String.format("%sqty",startPre))));
        if(BigDecimal.ZERO.compareTo(qty) == 0)
            return;
        BigDecimal amt = BigDecimalUtils.getBigDecimalOrZero(detailRowX.getBigDecimal(sourceRowMeta.getFieldIndex(String.format("%samt",startPre))));
        BigDecimal actcostupamt = BigDecimalUtils.getBigDecimalOrZero(detailRowX.getBigDecimal(sourceRowMeta.getFieldIndex(String.format("%sactcostupamt",startPre))));
        BigDecimal price = amt.divide(qty,priceprecision,BigDecimal.ROUND_HALF_UP);
        detailRowX.set(sourceRowMeta.getFieldIndex(startPre+"price"),price);
        BigDecimal actprice = actcostupamt.divide(qty,priceprecision,BigDecimal.ROUND_HALF_UP);
        detailRowX.set(sourceRowMeta.getFieldIndex(startPre+"actprice"),actprice);
    }
}
