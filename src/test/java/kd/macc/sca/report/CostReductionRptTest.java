/*
 * Runs the cost reduction item and level reports through WipRptQueryTest.run on their example
 * scripts and checks the printed output. Each test splits that output at the "> query" markers, so
 * piece 0 holds what was printed before the first query and each later piece holds one query's
 * result. Assertions then match whole tab-separated rows, or pick one row by its period prefix and
 * a keyword with the row helper.
 */
package kd.macc.sca.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Jobs 5 and 6 run through the host on example/costreditem.json and example/costredlevel.json. */
class CostReductionRptTest {

    /**
     * Returns the first line starting with the prefix and containing the part; with no match it
     * returns "none: " + part, so the assertion after it fails showing that text instead of
     * failing on null.
     */
    private static String row(String query, String start, String part) {
        List<String> lines = Arrays.asList(query.split("\n"));
        return lines.stream().filter(l -> l.startsWith(start) && l.contains(part)).findFirst().orElse("none: " + part);
    }

    @Test
    void itemReportShowsLeavesPerPeriodWithSubtotalsAndRefusesABookOfAnotherCurrency() throws Exception {
        String[] q = WipRptQueryTest.run("sca_costreditemrpt", "example/costreditem.json").split("> query\n");
        // Four pieces: the setup output before the first query, then three queries.
        assertEquals(4, q.length);
        assertTrue(q[0].endsWith("[tip] 成本账簿币别不一致，请选择相同币别的成本账簿。\n"
                + "> set materialgrpstd = 730148448254487552\n> set mulproduct = [600,699]\n"
                + "699 is not in the list of mulproduct\n> set mulproduct = [600]\n"), q[0]);
        // the chosen book filled org, currency and its current period (2024-02) alone
        assertTrue(q[1].contains("rows: 7\n502\tP-01\t600\t\tX1\t800\tP-01\t600\t\t800\t\t物料\t产品级\t1\t2\t55\t55\t110\t"), q[1]);
        assertTrue(row(q[1], "502", "R-01").endsWith("\t2\t4\t7\t14\t28\t2\t10\t6.8\t13.6\t68"));
        assertTrue(row(q[1], "502", "直接人工").contains("\t0\t\t0\t\t直接人工\t工资\t0\t0\t0\t14\t28\t"), "labour of all levels");
        // lines[0] is the column header and lines[1] the row count, so the 13 data rows are
        // lines[2] to lines[14]. The 小计 rows at lines[7] and lines[13] close periods 502 and 501,
        // and the last line is the 合计 row.
        String[] lines = q[2].split("\n");
        assertEquals("rows: 13", lines[1]);
        assertTrue(lines[7].startsWith("502\t") && lines[7].contains("\t小计\t\t\t2\t\t\t110\t\t5\t\t\t260"), lines[7]);
        assertTrue(lines[13].startsWith("501\t") && lines[13].contains("\t小计\t\t\t3\t\t\t150\t\t3\t\t\t150"), lines[13]);
        assertTrue(lines[14].contains("\t合计\t\t\t5\t\t\t260\t\t5\t\t\t260"), lines[14]);
        assertTrue(row(q[2], "501", "R-01").endsWith("\t2\t6\t6.6667\t13.33\t40\t2\t6\t6.6667\t13.33\t40"),
                "year to date of January is January's alone");
        assertTrue(q[3].contains("rows: 3\n502\tP-02\t660\t\t\t800\tP-02\t660\t\t800\t\t物料\t产品级\t1\t4\t20\t20\t80\t"),
                "a product whose level-0 line is its only leaf is read once: " + q[3]);
        assertTrue(q[3].endsWith("> set mulperiod = [502]\n502 is not in the list of mulperiod\n"),
                "a book with no periods: " + q[3]);
    }

    @Test
    void levelReportShowsTheTreeToTheDisplayLevelAndMovesRoundingToTheLargestChild() throws Exception {
        String[] q = WipRptQueryTest.run("sca_costredlevelrpt", "example/costredlevel.json").split("> query\n");
        // Three pieces: the setup output, then two queries.
        assertEquals(3, q.length);
        assertTrue(q[1].contains("rows: 9") && !q[1].contains("\t3\tR-02\t"), q[1]);
        // The messages trace the rounding rest: a child's amount is the parent's amount less its
        // siblings' rounded amounts, for example 50 - 3.33 - 13.33 = 33.34.
        assertTrue(row(q[1], "501", "\t1\tS-01\t").contains("\t1\t3\t33.3333\t33.34\t100\t"), "50 - 3.33 - 13.33");
        assertTrue(row(q[1], "501", "\t2\tS-02\t").contains("\t16.68\t50\t"), "33.34 - 3.33 - 13.33");
        assertTrue(row(q[1], "501", "\t2\tR-01\t").contains("\t13.33\t40\t"));
        assertTrue(q[2].contains("rows: 11"), q[2]);
        assertTrue(row(q[2], "501", "\t3\tR-02\t").contains("\t11.68\t35\t"), "16.68 - 5");
        assertTrue(q[2].endsWith("> set mulperiod = [502]\n502 is not in the list of mulperiod\n"),
                "a book with no periods: " + q[2]);
    }
}
