/*
 * Runs sca_unabsorbcalcrpt on example/unabsorb.json and checks three queries. Each one must print
 * the same period-501 total row. Fewer grouping columns give fewer empty cells before the sums, so
 * total() is called with 13 tabs for the cost-object query and 9 for the first-level-group query.
 */
package kd.macc.sca.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 8 through the host on example/unabsorb.json: per cost object, by material group, by first-level group. */
class UnabSorbCalcRptTest {
    /**
     * The nine sums of the period 501 total row; the same numbers must appear whatever the
     * grouping.
     */
    private static final String TOTAL_P1 = "\t10\t150\t350\t2300\t70\t400\t290\t2050\t2050";

    @Test
    void costObjectsThenGroupSubtotalsThenFirstLevelGroups() throws Exception {
        String[] q = WipRptQueryTest.run("sca_unabsorbcalcrpt", "example/unabsorb.json").split("> query\n");
        assertEquals(4, q.length);
        assertTrue(q[1].contains("期初在产品/数量\t期初在产品/金额\t本期投产/数量") && q[1].contains("累计差异转出/金额"), q[1]);
        assertTrue(q[1].contains("rows: 14") && !q[1].contains("小计"), q[1]);
        // In this row the last two columns are 90 + 300 = 390, the opening amount plus the amount
        // put into production.
        assertTrue(q[1].contains("501\t12\t0102\t701\tA\t802\tC\t602\t风机\tF-200\t850\tE02\t直接人工\tSE0201\t人工费"
                + "\t10\t90\t50\t300\t0\t0\t60\t390\t390\n"), q[1]);
        assertTrue(q[1].contains(total(13)), q[1]);
        assertTrue(q[1].contains("502\t\t合计\t"), "one total per period");

        assertTrue(q[2].contains("rows: 14") && !q[2].contains("\t802\t"), q[2]);
        assertTrue(q[2].contains("501\t12\t0102\t701\tA\tC\t\t\t\t\t小计\t10\t150\t50\t500\t0\t0\t60\t650\t650\n"), q[2]);

        assertTrue(q[3].contains("rows: 11") && !q[3].contains("\t0101\t") && !q[3].contains("\t0102\t"), q[3]);
        // Group 01 replaces groups 0101 and 0102, so no row may still carry either code.
        assertTrue(q[3].contains("501\t10\t01\t701\tA\tC\t\t\t\t\t小计\t10\t150\t150\t1500\t20\t200\t140\t1450\t1450\n"),
                "0101 and 0102 summed to 01");
        assertTrue(q[3].contains("501\t10\t01\t701\tA\tC\t\tE03\t制造费用\tSE0301\t折旧费\t10\t60\t150\t600\t20\t80\t140"));
        assertTrue(q[3].contains("501\t20\t02\t702\tA\tC\t\t\t\t\t小计\t0\t0\t200\t800\t50\t200\t150\t600\t600\n"));
        assertTrue(q[3].contains(total(9)), q[3]);
        assertFalse(q[3].contains("[error]"), q[3]);
    }

    /** The period 501 total row: its label, then as many tabs as empty cells, then the sums. */
    private static String total(int tabs) {
        // The char array holds tabs − 1 NUL characters, and replace turns each into a tab; the tab
        // that opens TOTAL_P1 brings the count to tabs. An argument of 0 would throw
        // NegativeArraySizeException.
        return "501\t\t合计" + new String(new char[tabs - 1]).replace('\0', '\t') + TOTAL_P1 + "\n";
    }
}
