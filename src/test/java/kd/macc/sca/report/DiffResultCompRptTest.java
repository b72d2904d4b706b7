package kd.macc.sca.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 3 run through the host on example/diffresultcomp.json and the drill-in example/diffresultcomp-drill.json. */
class DiffResultCompRptTest {

    @Test
    void comparesWithSubtotalsAndTakesUnallocatedCompletionOutUnlessShown() throws Exception {
        String[] q = WipRptQueryTest.run("sca_diffresultcomprpt", "example/diffresultcomp.json").split("> query\n");
        // Eight pieces: the preamble and seven queries.
        assertEquals(8, q.length);
        String off = q[1];
        assertTrue(off.contains("rows: 19"), off);
        for (String group : new String[]{"期初在产品/数量", "本期投入/单价", "本期完工/实际单价", "期末在产/差异合计", "累计完工/发票差异"}) {
            assertTrue(off.contains("\t" + group), group);
        }
        assertTrue(off.contains("本期投入/订单差异") && !off.contains("费用差异"), "only the chosen diff types");
        // category row: product qty, price = amount / qty, actual price = actual amount / qty, diff sum = actual - amount
        assertTrue(off.contains("\n501\tCC01\t601\tCO-01\t701\t\t\t\t\t0\t0\t0\t0\t0\t0\t0\t0\t40\t15\t600\t15.925\t637\t37\t25\t10\t"));
        // detail row: priced per product unit
        assertTrue(off.contains("\n501\tCC01\t601\tCO-01\t701\tE01\t1001\tSE01\t1101\t\t\t\t\t\t0\t\t\t100\t12.5\t500\t13.25\t530\t30\t"));
        // Cost-center row: 850 / 65 = 13.0769. The category row above gives 600 / 40 = 15, 637 /
        // 40 = 15.925 and 637 - 600 = 37.
        assertTrue(off.contains("\n501\tCC01\t601\t\t\t\t\t\t\t0\t0\t0\t0\t0\t0\t0\t0\t65\t13.0769\t850\t"), "cost-center row");
        // 940 / 75 = 12.5333.
        assertTrue(off.contains("\n501\t\t\t\t\t\t\t\t\t0\t0\t0\t0\t0\t0\t0\t0\t75\t12.5333\t940\t"), "period row");
        // 1750 / 137 = 12.7737, 127.4 / 8 = 15.925 and 127.4 - 120 = 7.4.
        assertTrue(off.contains("\n\t\t\t\t\t\t\t\t\t8\t15\t120\t15.925\t127.4\t7.4\t5\t2\t137\t12.7737\t1750\t"), "grand total");

        // the unallocated line of CO-01 in 2024-02 completes 9 of order difference: out of the totals, unless shown
        assertTrue(off.contains("\t45\t15\t675\t15.728\t707.76\t32.76\t21.6\t10.8\t"), off);
        assertTrue(off.contains("\t132\t12.6894\t1675\t13.355\t1762.86\t87.86\t51.6\t"), off);
        String on = q[2];
        // Once shown, the 9 is added: 707.76 + 9 = 716.76, 32.76 + 9 = 41.76 and 21.6 + 9 = 30.6,
        // with 716.76 / 45 = 15.928.
        assertTrue(on.contains("\t45\t15\t675\t15.928\t716.76\t41.76\t30.6\t10.8\t"), on);
        // The grand total likewise: 1762.86 + 9 = 1771.86, and 1771.86 / 132 = 13.4232.
        assertTrue(on.contains("\t132\t12.6894\t1675\t13.4232\t1771.86\t96.86\t60.6\t"), on);

        assertTrue(q[3].startsWith("[tip] 有必填内容未填写。") && !q[3].contains("rows:"), q[3]);

        // 2024-03: a condition of the common filter on element keeps that element's lines; costcenter is not offered
        assertTrue(q[4].contains("rows: 6") && q[4].contains("\tE01\t1001\t"), q[4]);
        assertTrue(q[5].contains("rows: 5") && q[5].contains("\tE02\t1002\t") && !q[5].contains("\tE01\t"), q[5]);
        assertTrue(q[5].contains("\ncostcenter is not in the common filter\n"), q[5]);
        assertTrue(q[6].contains("rows: 6") && q[6].contains("\tE01\t1001\t"), "the condition removed: " + q[6]);
        // by material group: the expense line without material counts in its product's group (695 + 1000)
        assertTrue(q[7].contains("rows: 4\n503\tCO-02\t702\tMG01\t951\t\t0\t0\t0\t0\t0\t0\t0\t0\t10\t169.5\t1695\t"), q[7]);
        // export right on the first of the chosen orgs only: refused
        assertTrue(q[7].endsWith("> operate exportexcel\n[error] 无“引出”权限，请联系管理员。\noperation exportexcel cancelled\n"), q[7]);
    }

    @Test
    void drillInOpensWithTheGivenPeriodRangeAndQueriesAtOnce() throws Exception {
        // No echoed command in the output means the drill-in ran its query on opening.
        String out = WipRptQueryTest.run("sca_diffresultcomprpt", "example/diffresultcomp-drill.json");
        assertFalse(out.contains("> "), out);
        assertTrue(out.startsWith("== sca_diffresultcomprpt\ncolumns: 期间\t"), out);
        assertTrue(out.contains("rows: 11") && out.contains("\n501\tCC01\t") && out.contains("\n502\tCC01\t"), out);
    }
}
