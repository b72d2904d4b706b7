/*
 * Runs the form sca_purdiffallocrpt on example/purdiffalloc.json through WipRptQueryTest.run and
 * splits the printed output on the query marker. The asserts read the queries in step-file order:
 * a plain query, one with category, detail and subtotal rows, the same query with repeated cells
 * merged, a refused query with a cancelled export, and a filtered query whose export is refused.
 */
package kd.macc.sca.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Job 4 run through the host on example/purdiffalloc.json. */
class PurDiffAllocRptTest {

    /**
     * Counts the lines that begin with the prefix, so rows whose first cell is blank, such as
     * merged or grand-total rows, are not counted.
     */
    private static long rowsStartingWith(String query, String prefix) {
        return Arrays.stream(query.split("\n")).filter(l -> l.startsWith(prefix)).count();
    }

    @Test
    void sumsByCostCenterAndMaterialWithSubtotalsThenMergesThenRefuses() throws Exception {
        String[] q = WipRptQueryTest.run("sca_purdiffallocrpt", "example/purdiffalloc.json").split("> query\n");
        // The text before the first marker is element 0, so six elements mean exactly five
        // queries.
        assertEquals(6, q.length);
        // opening filled book, currency and the current period (2024-02): the query passes at once
        assertTrue(q[1].contains("rows: 8") && !q[1].contains("\n501\t"), q[1]);

        String both = q[2];
        assertTrue(both.contains("rows: 17"), both);
        assertTrue(both.contains("\t下阶差异-期初在产品/数量\t") && both.contains("\t下阶差异-累计差异转出/发票差异"), both);
        assertTrue(both.contains("下阶差异-本期投入/订单差异") && !both.contains("费用差异"), "only the chosen diff types");
        // category row (qty of the material, price = amount / qty), then its detail row (no qty, priced per category qty)
        assertTrue(both.contains("\n501\tCC01\t601\tM01\t811\t901\t\t0\t0\t0\t0\t0\t0\t0\t150\t5.4\t810\t5.72\t858\t48\t33\t15\t"));
        // Check of the category row above: 5.4 × 150 = 810, 5.72 × 150 = 858, and 858 − 810 = 48 =
        // 33 + 15. The detail row repeats those prices and amounts but leaves its quantity cells
        // blank.
        assertTrue(both.contains("\n501\tCC01\t601\tM01\t811\t901\t\t\t\t\t\t0\t\t\t\t5.4\t810\t5.72\t858\t48\t33\t15\t"));
        assertTrue(both.contains("\n501\tCC01\t601\t\t\t\t\t0\t0\t0\t0\t0\t0\t0\t350\t2.6\t910\t"), "cost-center row");
        // 1000 / 380 = 2.63157…, printed as 2.6316, so prices have four places; the cost-center
        // row above gives 910 / 350 = 2.6.
        assertTrue(both.contains("\n501\t\t\t\t\t\t\t0\t0\t0\t0\t0\t0\t0\t380\t2.6316\t1000\t"), "period row");
        assertTrue(both.contains("\n\t\t\t\t\t\t20\t5.6\t112\t5.93\t118.6\t6.6\t4.6\t2\t520\t3.2308\t1680\t"), "grand total");

        assertEquals(9, rowsStartingWith(both, "501\t"));
        // Blanking the period cell on repeated rows cuts the nine period-501 rows to one, while
        // the row count stays 17.
        assertEquals(1, rowsStartingWith(q[3], "501\t"), "mergesame blanks the repeated period");
        assertTrue(q[3].contains("rows: 17"));

        // The tip asks the user to choose a summary basis, so no rows are printed. The error
        // reports that the export right is missing.
        assertTrue(q[4].startsWith("[tip] 请选择汇总依据。\n"), q[4]);
        assertTrue(q[4].contains("[error] 无“引出”权限，请联系管理员。\noperation exportexcel cancelled"), q[4]);
        assertFalse(q[4].contains("rows:"));
        assertTrue(q[5].contains("rows: 5\n501\tCC01\t601\tM02\t812\t") && !q[5].contains("M01"), "common filter: " + q[5]);
        assertTrue(q[5].endsWith("> operate exportexcel\n[error] 无“引出”权限，请联系管理员。\noperation exportexcel cancelled\n"),
                "export right on the first of the chosen orgs only: " + q[5]);
    }
}
