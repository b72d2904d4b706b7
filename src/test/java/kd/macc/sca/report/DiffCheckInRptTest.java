/*
 * Runs the diff check-in report script and checks each query's printed table: allocated against
 * checked-in differences, the showdiffonly narrowing, display model 3 columns, a material group
 * filter and the refused query.
 */
package kd.macc.sca.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 2 run through the host on example/diffcheckin.json: defaults on open, showdiffonly, display model 3, checks. */
class DiffCheckInRptTest {

    @Test
    void reconcilesAllocatedAgainstCheckedInDifferences() throws Exception {
        String[] queries = WipRptQueryTest.run("sca_diffallocinrpt", "example/diffcheckin.json").split("> query\n");
        // Six pieces: the setup output, then five queries.
        assertEquals(6, queries.length);
        // opened with the default org, book, currency and current period: the query passes and reads period 501 only
        assertTrue(queries[1].startsWith("columns: 物料编码\t物料名称\t产品编码\t产品名称\t分摊差异\t转入差异\t差额\nrows: 3\n"),
                queries[1]);
        // Allocated 120 equals checked in 120, so the difference is 0.
        assertTrue(queries[1].contains("M-A\t钢板\tP-1\t机箱\t120\t120\t0\n"),
                "G and H of the current-period columns summed; P (a quantity) not");
        assertTrue(queries[1].contains("M-B\t电源\tP-1\t机箱\t30\t25\t5\n"), "allocated 30, checked in 25");
        assertTrue(queries[2].contains("rows: 1\nM-B\t"), "showdiffonly keeps the differing row only");
        assertTrue(queries[3].contains("\t配置号\t跟踪号\t") && queries[3].contains("\t产品配置号\t产品跟踪号\t"));
        // M-A has empty configured code and track number cells, and only type G is summed here,
        // giving 100 on both sides.
        assertTrue(queries[3].contains("M-A\t钢板\t\t\tP-1\t机箱\tPC-01\tPT-01\t100\t100\t0\n"), "type G only");
        assertTrue(queries[3].contains("M-B\t电源\tCC-01\tTN-01\tP-1\t机箱\tPC-01\tPT-01\t30\t25\t5\n"));
        assertTrue(queries[4].contains("rows: 2\n") && !queries[4].contains("M-B"), "material group 01 holds M-A only");
        // The last query is refused for a missing required field and prints no rows.
        assertTrue(queries[5].startsWith("[tip] 有必填内容未填写。\n") && !queries[5].contains("rows:"), queries[5]);
        assertTrue(queries[5].contains("> set fcostaccount = 200\n[tip] 请先选择核算组织。\nset fcostaccount cancelled"));
        assertFalse(queries[5].contains("[error]"), queries[5]);
    }
}
