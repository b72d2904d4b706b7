/*
 * Converts the isunallocdiff flag on each row from "true"/"false" to "1"/"0" and, when
 * isSetCompAmt is on, removes completion amounts from flagged rows. Rows without the flag column
 * pass through unchanged, and any other flag value is written back as read.
 */
package kd.macc.sca.report.restore.function;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.utils.BigDecimalUtils;

/**
 * 还原-差异结果报表：转换未分配差异标识，并处理未分配差异行的完工金额
 */
public class DiffResultCompRptDealUnallocdiffFunction extends MapFunction {
    private static final long serialVersionUID = 1L;
    private Set<String> amtCols = new HashSet<>();// 金额字段（不含数量字段）
    private final static String[] qtyArray = {"startqty", "currqty", "compqty", "endqty", "totalqty"};
    /**
     * When false, map only converts the flag and leaves every amount alone.
     */
    private boolean isSetCompAmt = false;

    public DiffResultCompRptDealUnallocdiffFunction(Set<String> qtyCols,boolean isSetCompAmt) {
        super();
        amtCols.addAll(qtyCols);
        // Quantity columns are removed here, so only amount fields can be zeroed in map.
        amtCols.removeAll(Arrays.asList(qtyArray));
        this.isSetCompAmt = isSetCompAmt;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.sourceRowMeta;
    }

    @Override
    public RowX map(RowX row) {//将 isunallocdiff true - 1 false - 0
        // A negative index is taken to mean the column is missing, and the row is returned
        // untouched.
        int index = sourceRowMeta.getFieldIndex("isunallocdiff",false);
        if (index<0) {
            return row;
        }
        String isunallocdiff = row.getString(index);
        if ("true".equals(isunallocdiff))
            isunallocdiff = "1";
        else if ("false".equals(isunallocdiff))
            isunallocdiff = "0";
        row.set(index,isunallocdiff);
        if (!isSetCompAmt) {
            return row;
        }
        //未分配差异行（非B类产品）：完工金额清零，并从合计金额中扣除
        if ("1".equals(row.getString(index)) && !"B".equals(row.getString(sourceRowMeta.getFieldIndex("producttype")))) {
            // The flag is read back after conversion, so this loop only runs for rows that held
            // "true" or "1" and whose producttype is not "B".
            for (String col : amtCols) {
                if (!col.startsWith("comp"))
                    continue;
                // replace strips every "comp" occurrence; "compamt" becomes "amt", which pairs
                // compamt with totalamt.
                String colField = col.replace("comp","");
                int comindex = sourceRowMeta.getFieldIndex("comp" + colField);
                int totalindex = sourceRowMeta.getFieldIndex("total" + colField);

                // A zero completion amount is skipped, since zeroing it and subtracting it would
                // change nothing.
                BigDecimal comamt = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(comindex));
                if (comamt.compareTo(BigDecimal.ZERO) == 0)
                    continue;
                row.set(comindex, BigDecimal.ZERO);
                BigDecimal totalamt = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(totalindex));
                // Example: compamt 30 and totalamt 100 become 0 and 70.
                row.set(totalindex, totalamt.subtract(comamt));
            }
        }
        return row;
    }

}
