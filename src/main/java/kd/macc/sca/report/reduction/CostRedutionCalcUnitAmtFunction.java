/*
 * Adjusts unit amounts within one reduce group of tree-structured cost rows so the children of a
 * node sum exactly to the node's own amount. Rows are first copied into new RowX objects. Each row
 * is then indexed under its parent path, the tree path cut at its last "@". dealCalcDiffAmt runs
 * once for curunitamt and once for sumunitamt, moving any rounding gap onto the largest child.
 * Rows are then emitted unchanged in every other field, with the source row meta as the result
 * meta.
 */
package kd.macc.sca.report.reduction;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.utils.DataSetXHelper;

public class CostRedutionCalcUnitAmtFunction extends GroupReduceFunction {
    private static final long serialVersionUID = 1L;

    public RowMeta getResultRowMeta() {
        return this.sourceRowMeta;
    }

    public void reduce(Iterable<RowX> iterable, Collector collect) {
        DataSet dataset = DataSetXHelper.getDsFromAlgoxRows(iterable, new String[]{"treepath"}, this.sourceRowMeta);
        List<RowX> allRowX = new ArrayList(64);

        while(dataset.hasNext()) {
            Row row = dataset.next();
            // Each row is copied field by field into a fresh RowX, and these copies are what get
            // adjusted and collected.
            RowX rowx = new RowX(this.sourceRowMeta.getFieldCount());

            for(int i = 0; i < this.sourceRowMeta.getFieldCount(); ++i) {
                rowx.set(i, row.get(i));
            }

            allRowX.add(rowx);
        }

        // Children grouped by their parent tree path (the part before the last "@")
        Map<String, List<RowX>> subRoxMap = Maps.newHashMapWithExpectedSize(16);

        for (RowX row : allRowX) {
            String treePath = row.getString(this.sourceRowMeta.getFieldIndex("treePath"));
            // Rows whose path has no "@" are roots and are never registered as children. For
            // example, "A@B@C" is filed under "A@B", and "A" is filed nowhere.
            if (treePath.lastIndexOf("@") >= 0) {
                String tmpTree = treePath.substring(0, treePath.lastIndexOf("@"));
                subRoxMap.computeIfAbsent(tmpTree, (t) -> {
                    return Lists.newArrayList();
                }).add(row);
            }
        }

        // The current amount is adjusted first, then the cumulative amount. The two passes use the
        // same child index but touch different fields.
        this.dealCalcDiffAmt(allRowX, subRoxMap, "curunitamt");
        this.dealCalcDiffAmt(allRowX, subRoxMap, "sumunitamt");

        for (RowX row : allRowX) {
            collect.collect(row);
        }
    }

    // Puts the difference between a parent amount and the sum of its children onto the child with the largest amount
    private void dealCalcDiffAmt(List<RowX> allRowX, Map<String, List<RowX>> subRoxMap, String field) {
        // The lookup does not fail on a missing field. When the row meta lacks the field, the pass
        // is skipped.
        int fieldindex = this.sourceRowMeta.getFieldIndex(field, false);
        if (fieldindex < 0) {
            return;
        }
        for (RowX row : allRowX) {
            String treePath = row.getString(this.sourceRowMeta.getFieldIndex("treePath"));
            BigDecimal parentAmt = row.getBigDecimal(fieldindex);
            // A row's children are the rows filed under its full path.
            List<RowX> subList = subRoxMap.get(treePath);
            // Rows with no children, or exactly one child, are left alone.
            if (subList != null && subList.size() != 1) {
                BigDecimal subTotalAmt = BigDecimal.ZERO;
                RowX maxRow = null;

                for (RowX subRow : subList) {
                    BigDecimal subAmount = subRow.getBigDecimal(fieldindex);
                    subTotalAmt = subTotalAmt.add(subAmount);
                    // Ties keep the first child met, since only a strictly larger amount replaces
                    // maxRow.
                    if (maxRow == null || maxRow.getBigDecimal(fieldindex).compareTo(subAmount) < 0) {
                        maxRow = subRow;
                    }
                }

                // When the children total zero, nothing is moved. Otherwise the whole gap goes to
                // the largest child. For example, a parent of 100.00 with children of 33.33 each
                // has a gap of 0.01, and the first child becomes 33.34.
                if (subTotalAmt.compareTo(BigDecimal.ZERO) != 0) {
                    BigDecimal diffAmt = parentAmt.subtract(subTotalAmt);
                    if (diffAmt.compareTo(BigDecimal.ZERO) != 0 && maxRow != null) {
                        // A row corrected here as a child and visited later in allRowX as a parent
                        // passes its corrected amount down to its own children.
                        maxRow.set(fieldindex, maxRow.getBigDecimal(fieldindex).add(diffAmt));
                    }
                }
            }
        }
    }
}
