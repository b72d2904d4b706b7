package kd.macc.sca.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 7 run through the host on example/proexecution.json. */
class ProExecutionCostAnalRptTest {

    @Test
    void comparesActualPlanAndStandardPerCostObjectAndDrillsIntoWip() throws Exception {
        String[] q = WipRptQueryTest.run("sca_proexecostanalrpt", "example/proexecution.json").split("> query\n");
        // Nine pieces: the preamble and eight queries.
        assertEquals(9, q.length);
        assertTrue(q[1].startsWith("[tip] 有必填内容未填写。\n") && !q[1].contains("rows:"), q[1]);

        // total row first (released 100, completed 80), then material and resource rows with their differences
        assertTrue(q[2].contains("rows: 6") && q[2].contains("工单总体成本/计划数量\t") && q[2].contains("/计划标准金额差异"));
        // The differences come from the amounts: 2270 - 1920 = 350, 2270 - 2080 = 190 and 2080 -
        // 1920 = 160.
        assertTrue(q[2].contains("700\tA\tMO-001\t1\tTN-001\t600\t1300\t0\t0\t \t800\t1\t100\t2400\t100\t2600\t80\t2270"
                + "\t80\t1920\t0\t350\t80\t2080\t0\t190\t0\t160\n"), q[2]);
        // Quantities give 170 - 144 = 26, 170 - 160 = 10 and 160 - 144 = 16. Amounts give 1700 -
        // 1440 = 260, 1700 - 1600 = 100 and 1600 - 1440 = 160.
        assertTrue(q[2].contains("\tTN-001\t600\t1300\t1\t11\t钢板\t801\t0\t180\t1800\t200\t2000\t170\t1700\t144\t1440"
                + "\t26\t260\t160\t1600\t10\t100\t16\t160\n"));
        assertTrue(q[2].contains("\t3\t13\t机器工时\t10\t0\t20\t600\t20\t600\t18\t570\t16\t480\t2\t90\t16\t480\t2\t90\t0\t0\n"),
                "resource absorbed 540 plus an adjustment of 30; plan and standard minutes become hours");
        // A difference is negative when actual is below: 9 - 10 = -1 and 270 - 300 = -30.
        assertTrue(q[2].contains("\t3\t13\t机器工时\t10\t0\t10\t300\t10\t300\t9\t270\t10\t300\t-1\t-30\t10\t300\t-1\t-30\t0\t0\n"));

        // Only the header line is checked for the absent plan columns.
        String header = q[3].split("\n")[0];
        assertFalse(header.contains("计划"), header);
        assertTrue(header.contains("实际入库成本/标准金额差异") && q[3].contains("rows: 6"));

        assertTrue(q[4].contains("rows: 2") && q[4].contains("\t散货物料\t"), q[4]);
        assertTrue(q[4].contains("701\tA\tMO-002\t1\t\t600\t\t0\t0\t0\t \t800\t1\t50\t1300\t50\t1270"));

        // the picked order, then the drill to job 1 with that order, then the filled track number still narrows
        String picked = q[5].substring(0, q[5].indexOf("> hyperlink"));
        assertTrue(picked.contains("rows: 3") && !picked.contains("MO-002"), picked);
        // The drilled report's output starts at its form echo.
        String wip = q[5].substring(q[5].indexOf("== sca_wipaccumamtrpt"));
        assertTrue(wip.contains("rows: 4\n101\tMO-001\t1\t600\t100\tA\tWG\tFO-001\t") && !wip.contains("MO-002"), wip);
        assertTrue(q[6].contains("rows: 3") && q[6].contains("TN-001") && !q[6].contains("TN-002"), q[6]);
        assertTrue(q[7].contains("rows: 3\n701\tA\tMO-002\t") && !q[7].contains("MO-001"), "common filter: " + q[7]);
        // an order line with no configured code or track number is picked (their ids read as 0) and drilled into
        assertTrue(q[8].contains("rows: 3\n701\tA\tMO-002\t1\t\t600\t\t0\t0\t"), q[8]);
        assertTrue(q[8].contains("== sca_wipaccumamtrpt") && q[8].contains("rows: 4\n101\tMO-002\t1\t600\t50\t"), q[8]);
    }
}
