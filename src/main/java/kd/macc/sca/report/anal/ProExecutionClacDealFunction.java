/*
 * Rewrites derived quantity, amount and variance fields of each report row as an algox map step,
 * writing results back into the same row, so the output schema equals the input schema. Each row
 * takes one of three paths. Detail rows (sumrow 0) either get plan and standard values scaled by
 * input and output quantity, or, when isDiffClac is true, get actual-minus-plan and
 * actual-minus-standard differences. Rows with a nonzero sumrow take actual, plan and standard
 * quantities from the output and input quantity fields and then get their quantity differences.
 */
package kd.macc.sca.report.anal;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.utils.BigDecimalUtils;

public class ProExecutionClacDealFunction extends MapFunction {
    private static final long serialVersionUID = 1L;
    /**
     * Chooses between the two detail-row paths: false scales plan and standard values, true
     * computes differences; rows with a nonzero sumrow ignore this flag.
     */
    private boolean isDiffClac;
    /**
     * Used only for planamtdiff on detail rows in difference mode, rounded half-up;
     * standardamtdiff and planstandardamtdiff are written without rounding.
     */
    private int amtPrecision;

    public ProExecutionClacDealFunction(boolean isDiffClac, int amtPrecision) {

        this.isDiffClac = isDiffClac;
        this.amtPrecision = amtPrecision;
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Since the output metadata is the input metadata, map can only set fields the incoming
        // row already has, and every field named below must exist in the source schema.
        return sourceRowMeta;
    }

    public RowX map(RowX row) {
        // Indexes are looked up by name on every call, and the values below are read once, before
        // any set, so they hold the incoming values throughout the method.
        int sumRowIndex = getSourceRowMeta().getFieldIndex("sumrow");
        int inputqtyIndex = getSourceRowMeta().getFieldIndex("inputqty");
        BigDecimal inputqtyValue = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(inputqtyIndex));
        int outputqtyIndex = getSourceRowMeta().getFieldIndex("outputqty");
        BigDecimal outputqtyValue = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(outputqtyIndex));
        int sumplanqtyIndex = getSourceRowMeta().getFieldIndex("sumplanqty");
        int sumplanamtIndex = getSourceRowMeta().getFieldIndex("sumplanamt");
        int sumstandardqtyIndex = getSourceRowMeta().getFieldIndex("sumstandardqty");
        int sumstandardamtIndex = getSourceRowMeta().getFieldIndex("sumstandardamt");
        int actualqtyIndex = getSourceRowMeta().getFieldIndex("actualqty");
        BigDecimal actualqtyValue = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(actualqtyIndex));
        int actualamtIndex = getSourceRowMeta().getFieldIndex("actualamt");
        BigDecimal actualamtValue = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(actualamtIndex));
        int planqtyIndex = getSourceRowMeta().getFieldIndex("planqty");
        BigDecimal planqtyValue = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(planqtyIndex));
        int planamtIndex = getSourceRowMeta().getFieldIndex("planamt");
        BigDecimal planamtValue = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(planamtIndex));
        int planqtydiffIndex = getSourceRowMeta().getFieldIndex("planqtydiff");
        int planamtdiffIndex = getSourceRowMeta().getFieldIndex("planamtdiff");
        int standardqtyIndex = getSourceRowMeta().getFieldIndex("standardqty");
        BigDecimal standardqtyValue = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(standardqtyIndex));
        int standardamtIndex = getSourceRowMeta().getFieldIndex("standardamt");
        BigDecimal standardamtValue = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(standardamtIndex));
        int standardqtydiffIndex = getSourceRowMeta().getFieldIndex("standardqtydiff");
        int standardamtdiffIndex = getSourceRowMeta().getFieldIndex("standardamtdiff");
        int lastplanqtyIndex = getSourceRowMeta().getFieldIndex("lastplanqty");
        BigDecimal lastplanqtyValue = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(lastplanqtyIndex));
        int lastplanamtIndex = getSourceRowMeta().getFieldIndex("lastplanamt");
        BigDecimal lastplanamtValue = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(lastplanamtIndex));
        int laststandardqtyIndex = getSourceRowMeta().getFieldIndex("laststandardqty");
        BigDecimal laststandardqtyValue = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(laststandardqtyIndex));
        int laststandardamtIndex = getSourceRowMeta().getFieldIndex("lastStandardamt");
        BigDecimal laststandardamtValue = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(laststandardamtIndex));
        int resourceIndex = getSourceRowMeta().getFieldIndex("resource");
        // A row with a nonzero resource gets precision set to 2 and baseunit to 10 before
        // branching, so its quantity differences round to two decimals; the last branch later
        // overwrites baseunit with unit.
        if(row.get(resourceIndex) != null && row.getLong(resourceIndex) != 0L){
            row.set(getSourceRowMeta().getFieldIndex("precision"), 2);
            row.set(getSourceRowMeta().getFieldIndex("baseunit"), 10);
        }
        //明细行和合计行分开的情况
        if(row.getInteger(sumRowIndex) == 0 && !this.isDiffClac){
            //计划单位：
            //计划数量=上次计划数量 ，计划金额=上次计划金额
            row.set(sumplanqtyIndex,lastplanqtyValue);
            row.set(sumplanamtIndex,lastplanamtValue);
            //预计数量=上次标准数量*投入数量 ，预计金额=上次标准金额*投入数量
            row.set(sumstandardqtyIndex,laststandardqtyValue.multiply(inputqtyValue));
            row.set(sumstandardamtIndex,laststandardamtValue.multiply(inputqtyValue));
            //计划数量=计划数量/投入数量*产出数量
            row.set(planqtyIndex,inputqtyValue.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : planqtyValue.divide(inputqtyValue,10,BigDecimal.ROUND_HALF_UP).multiply(outputqtyValue));
            //计划金额=计划金额/投入数量*产出数量
            row.set(planamtIndex,inputqtyValue.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : planamtValue.divide(inputqtyValue,10,BigDecimal.ROUND_HALF_UP).multiply(outputqtyValue));
            //标准单位：
            //预计数量=原标准数量*产出数量 ，预计金额=原标准金额*产出数量
            row.set(standardqtyIndex,standardqtyValue.multiply(outputqtyValue));
            row.set(standardamtIndex,standardamtValue.multiply(outputqtyValue));
        }else if(row.getInteger(sumRowIndex) == 0 && this.isDiffClac){
            // Quantity differences are rounded to this many decimals by dividing by one at this
            // scale, half-up; e.g. actual 12.345 minus plan 10 with precision 2 gives 2.35.
            int precision = row.getInteger(getSourceRowMeta().getFieldIndex("precision"));
            //计划单位：
            //成本差异-数量=合计行实际数量-合计行计划数量
            row.set(planqtydiffIndex,actualqtyValue.subtract(planqtyValue).divide(BigDecimal.ONE, precision, BigDecimal.ROUND_HALF_UP));
            //成本差异-金额=合计行实际金额-合计行计划金额
            row.set(planamtdiffIndex,actualamtValue.subtract(planamtValue).setScale(amtPrecision, RoundingMode.HALF_UP));
            //标准单位：
            //成本差异-数量=合计行实际数量-合计行预计数量
            row.set(standardqtydiffIndex,actualqtyValue.subtract(standardqtyValue).divide(BigDecimal.ONE, precision, BigDecimal.ROUND_HALF_UP));
            //成本差异-金额=合计行实际金额-合计行预计金额
            row.set(standardamtdiffIndex,actualamtValue.subtract(standardamtValue));
            //计划标准
            int planstandardqtydiffIndex = getSourceRowMeta().getFieldIndex("planstandardqtydiff");
            int planstandardamtdiffIndex = getSourceRowMeta().getFieldIndex("planstandardamtdiff");
            row.set(planstandardqtydiffIndex,standardqtyValue.subtract(planqtyValue).divide(BigDecimal.ONE, precision, BigDecimal.ROUND_HALF_UP));
            row.set(planstandardamtdiffIndex,standardamtValue.subtract(planamtValue));
        }else{
            //明细行和合计行不分的情况
            //实际单位：
            //实际数量=产出数量
            int outputqtysumIndex = getSourceRowMeta().getFieldIndex("outputqtysum");
            // Unlike the values read at the start, this is not passed through getBigDecimalOrZero
            // before being written to actualqty.
            BigDecimal outputQty = row.getBigDecimal(outputqtysumIndex);
            //基本单位取单位
            int baseunitIndex = getSourceRowMeta().getFieldIndex("baseunit");
            int unitIndex = getSourceRowMeta().getFieldIndex("unit");
            row.set(actualqtyIndex, outputQty);
            row.set(baseunitIndex,row.getLong(unitIndex));
            //计划数量和预计数量都是合计行的产出数量
            //金额大于0则代表存在，数量为投入数量
            if(row.getBigDecimal(sumplanamtIndex).compareTo(BigDecimal.ZERO)>0){
            	row.set(sumplanqtyIndex,inputqtyValue);
                row.set(planqtyIndex, outputQty);
            }
            if(row.getBigDecimal(sumstandardamtIndex).compareTo(BigDecimal.ZERO)>0){
            	row.set(sumstandardqtyIndex,inputqtyValue);
            	row.set(standardqtyIndex, outputQty);
            }
            //计算数量差异，取planqty的值与actualqty对比
            int precision = row.getInteger(getSourceRowMeta().getFieldIndex("precision"));
            // Read again after the sets above, so the differences use the quantities just written
            // rather than those captured at the start.
            BigDecimal sumactualqtyValue = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(actualqtyIndex));
            BigDecimal sumstandardqtyValue = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(standardqtyIndex));
            BigDecimal sumplanqtyValue = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(planqtyIndex));
            row.set(planqtydiffIndex,sumactualqtyValue.subtract(sumplanqtyValue).divide(BigDecimal.ONE, precision, BigDecimal.ROUND_HALF_UP));
            //成本差异-数量=实际数量-预计数量
            row.set(standardqtydiffIndex,sumactualqtyValue.subtract(sumstandardqtyValue).divide(BigDecimal.ONE, precision, BigDecimal.ROUND_HALF_UP));

            //计划标准
            int planstandardqtydiffIndex = getSourceRowMeta().getFieldIndex("planstandardqtydiff");
            int planstandardamtdiffIndex = getSourceRowMeta().getFieldIndex("planstandardamtdiff");
            row.set(planstandardqtydiffIndex,sumstandardqtyValue.subtract(sumplanqtyValue).divide(BigDecimal.ONE, precision, BigDecimal.ROUND_HALF_UP));
            // Uses standardamt and planamt as read at the start; this branch never changes them.
            row.set(planstandardamtdiffIndex,standardamtValue.subtract(planamtValue));
        }
        // The same row object is returned, changed in place.
        return row;
    }
}
