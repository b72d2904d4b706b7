/*
 * Tests the diff-report row functions on meta M. Two sub-total reducers fold a group's detail rows
 * (datatype "6") into its category row (datatype "1"), or into a copy of the first row when there
 * is none, and both place that row last. They then price each row at the scale given as the int
 * argument. Their quantity divisor differs: the purchase allocation version uses the category
 * quantity or the first row's, while the result version uses the category quantity, or zero with
 * no price. Two more mappers are tested: one handles unallocated-difference rows, and one computes
 * actual-minus-standard difference sums.
 */
package kd.macc.sca.report.restore.function;

import static kd.bos.algox.TestData.assertNum;
import static kd.bos.algox.TestData.bd;
import static kd.bos.algox.TestData.dsx;
import static kd.bos.algox.TestData.get;
import static kd.bos.algox.TestData.meta;
import static kd.bos.algox.TestData.row;
import static kd.bos.algox.TestData.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;

/** Sub-totals, unit prices, unallocated differences and difference sums of the diff reports (restore). */
class DiffFunctionsTest {

    private static final RowMeta M;

    static {
        // Gives 2 + 5 × 6 = 32 columns, such as "currqty:d" and "enddiffsum:d".
        StringBuilder spec = new StringBuilder("grp:s,datatype:s");
        for (String p : new String[]{"start", "curr", "comp", "end", "total"}) {
            for (String f : new String[]{"qty", "amt", "actcostupamt", "price", "actprice", "diffsum"}) {
                spec.append(',').append(p).append(f).append(":d");
            }
        }
        M = meta(spec.toString());
    }

    /**
     * The columns passed to the reducers as the set to process; these tests fill only
     * current-period values.
     */
    private static final Set<String> QTY_COLS = new HashSet<>(Arrays.asList("currqty", "curramt", "curractcostupamt"));

    private static Object v(Object[] r, String name) {
        return get(M, r, name);
    }

    /**
     * Groups by grp, so each reduceGroup call sees all the rows of one grp value.
     */
    private static Grouper group(Object[]... rows) {
        return dsx(M, rows).groupBy(new String[]{"grp"});
    }

    @Test
    void purDiffSubTotalResetsTheCategoryAmountsToTheDetailSumAndPricesByTheCategoryQty() {
        // The category amount of 999 is replaced by the detail sum 10 + 6 = 16, and actual 12 + 2
        // = 14; quantity stays 4. Prices: 16 / 4 = 4.0000 and 14 / 4 = 3.5000. Details are priced
        // by the category quantity: 10 / 4 = 2.5 and 12 / 4 = 3.0. The start columns have no
        // quantity, so their price stays null.
        List<Object[]> out = rows(group(
                row(M, "grp", "A", "datatype", "1", "currqty", bd("4"), "curramt", bd("999")),
                row(M, "grp", "A", "datatype", "6", "currqty", bd("1"), "curramt", bd("10"), "curractcostupamt", bd("12")),
                row(M, "grp", "A", "datatype", "6", "curramt", bd("6"), "curractcostupamt", bd("2")))
                .reduceGroup(new PurDiffAllocCalcSubTotalFunction(4, QTY_COLS)));
        assertEquals(3, out.size());
        Object[] cat = out.get(2);
        assertEquals("1", v(cat, "datatype"));
        assertNum("16", v(cat, "curramt"));
        assertNum("14", v(cat, "curractcostupamt"));
        assertNum("4", v(cat, "currqty"));
        assertEquals(bd("4.0000"), v(cat, "currprice"));
        assertEquals(bd("3.5000"), v(cat, "curractprice"));
        assertEquals(bd("2.5000"), v(out.get(0), "currprice"));
        assertEquals(bd("3.0000"), v(out.get(0), "curractprice"));
        assertEquals(bd("1.5000"), v(out.get(1), "currprice"));
        assertNull(v(cat, "startprice"), "no quantity, no price");
    }

    @Test
    void purDiffSubTotalWithoutCategoryRowSumsIntoACopyOfTheFirstRow() {
        // The copy keeps the first row's quantity 2 and sums the amounts: 8 + 4 = 12, and 12 / 2 =
        // 6.00 at scale 2. The second detail is priced by that 2, not its own 5: 4 / 2 = 2.00.
        // With no actual amounts, the actual price is 0.
        List<Object[]> out = rows(group(
                row(M, "grp", "B", "datatype", "6", "currqty", bd("2"), "curramt", bd("8")),
                row(M, "grp", "B", "datatype", "6", "currqty", bd("5"), "curramt", bd("4")))
                .reduceGroup(new PurDiffAllocCalcSubTotalFunction(2, QTY_COLS)));
        assertEquals(3, out.size());
        Object[] sum = out.get(2);
        assertNum("12", v(sum, "curramt"));
        assertNum("2", v(sum, "currqty"));
        assertEquals(bd("6.00"), v(sum, "currprice"));
        assertEquals(bd("2.00"), v(out.get(1), "currprice"));
        assertNum("0", v(sum, "curractprice"));
    }

    @Test
    void diffResultSubTotalAddsDetailAmountsToTheCategoryRow() {
        // Unlike the purchase version, the category's own amount is kept and the details are
        // added: 1 + 10 + 6 = 17, and 17 / 4 = 4.25. Actual 12 + 2 = 14 gives 3.5. Detail actual 2
        // / 4 = 0.5. The category row comes out last although it came second in.
        List<Object[]> out = rows(group(
                row(M, "grp", "A", "datatype", "6", "curramt", bd("10"), "curractcostupamt", bd("12")),
                row(M, "grp", "A", "datatype", "1", "currqty", bd("4"), "curramt", bd("1")),
                row(M, "grp", "A", "datatype", "6", "curramt", bd("6"), "curractcostupamt", bd("2")))
                .reduceGroup(new DiffResultCompRptCalcSubTotalFunction(4, QTY_COLS)));
        assertEquals(3, out.size());
        Object[] cat = out.get(2);
        assertEquals("1", v(cat, "datatype"));
        assertNum("17", v(cat, "curramt"));
        assertEquals(bd("4.2500"), v(cat, "currprice"));
        assertEquals(bd("3.5000"), v(cat, "curractprice"));
        assertEquals(bd("2.5000"), v(out.get(0), "currprice"));
        assertEquals(bd("0.5000"), v(out.get(1), "curractprice"));
    }

    @Test
    void diffResultSubTotalWithoutCategoryRowHasZeroQuantityAndNoPrice() {
        // With no category row the quantity is 0, so every price, the detail rows' included, is
        // left null instead of dividing.
        List<Object[]> out = rows(group(
                row(M, "grp", "B", "datatype", "6", "currqty", bd("2"), "curramt", bd("8")),
                row(M, "grp", "B", "datatype", "6", "currqty", bd("5"), "curramt", bd("4")))
                .reduceGroup(new DiffResultCompRptCalcSubTotalFunction(4, QTY_COLS)));
        Object[] sum = out.get(2);
        assertNum("0", v(sum, "currqty"));
        assertNum("12", v(sum, "curramt"));
        assertNull(v(sum, "currprice"));
        assertNull(v(out.get(0), "currprice"));
    }

    @Test
    void unallocatedDifferenceFlagAndCompletedAmount() {
        // With the second argument true, a flagged row of type C has its completed amount cleared:
        // compamt goes from 30 to 0 and totalamt from 100 to 100 − 30 = 70, while compqty stays 3.
        // A type B row keeps 30. The flag becomes "1" or "0". With false, only the flag is
        // converted. A row with no flag column passes through unchanged.
        RowMeta m = meta("isunallocdiff:b,producttype:s,compqty:d,compamt:d,totalamt:d");
        Set<String> cols = new HashSet<>(Arrays.asList("compqty", "compamt", "totalamt"));
        DataSetX src = dsx(m, new Object[]{true, "C", bd("3"), bd("30"), bd("100")},
                new Object[]{true, "B", bd("3"), bd("30"), bd("100")},
                new Object[]{false, "C", bd("3"), bd("30"), bd("100")});
        List<Object[]> set = rows(src.map(new DiffResultCompRptDealUnallocdiffFunction(cols, true)));
        assertEquals("1", set.get(0)[0]);
        assertNum("0", set.get(0)[3]);
        assertNum("70", set.get(0)[4]);
        assertNum("3", set.get(0)[2]);
        assertEquals("1", set.get(1)[0]);
        assertNum("30", set.get(1)[3]);
        assertEquals("0", set.get(2)[0]);
        assertNum("100", set.get(2)[4]);

        List<Object[]> flagOnly = rows(src.map(new DiffResultCompRptDealUnallocdiffFunction(cols, false)));
        assertEquals("1", flagOnly.get(0)[0]);
        assertNum("30", flagOnly.get(0)[3]);

        List<Object[]> noFlag = rows(dsx("compamt:d", new Object[]{bd("5")})
                .map(new DiffResultCompRptDealUnallocdiffFunction(cols, true)));
        assertNum("5", noFlag.get(0)[0]);
    }

    @Test
    void diffSumIsActualMinusStandardForEveryPeriodBlock() {
        // currdiffsum = 13 − 10 = 3. Empty cells count as zero, so start gives 5 − 0 = 5, end
        // gives 0 − 2 = −2, and total gives 0.
        Object[] r = rows(dsx(M, row(M, "curramt", bd("10"), "curractcostupamt", bd("13"),
                "startactcostupamt", bd("5"), "endamt", bd("2")))
                .map(new DiffRptCommonCalcDiffSumFunction())).get(0);
        assertNum("3", v(r, "currdiffsum"));
        assertNum("5", v(r, "startdiffsum"));
        assertNum("-2", v(r, "enddiffsum"));
        assertNum("0", v(r, "totaldiffsum"));
    }
}
