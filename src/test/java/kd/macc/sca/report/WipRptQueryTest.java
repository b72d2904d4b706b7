/*
 * Holds run, the shared helper that feeds a JSON step file to host.Main.run for a form id and
 * returns all the printed text; the other report tests call it too. Also tests sca_wipaccumamtrpt
 * on example/wip.json, where each "> query" section is checked in step order.
 */
package kd.macc.sca.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Job 1 run through the host on example/wip.json: ALL, then TL, then WG of one order, then all kinds of it, then TL of
 * the next period, with and without a cost account.
 */
class WipRptQueryTest {

    /**
     * Output is captured in a byte buffer through an autoflushing UTF-8 PrintStream and decoded as
     * UTF-8, so the Chinese captions survive the round trip. The reader is closed even when the
     * host throws, and that exception fails the calling test.
     */
    static String run(String formId, String input) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (FileReader reader = new FileReader(input)) {
            host.Main.run(formId, reader, new PrintStream(buf, true, "UTF-8"));
        }
        return buf.toString("UTF-8");
    }

    @Test
    void queriesAllKindsThenMaterialAllocationsThenOneOrdersCompletions() throws Exception {
        String[] queries = run("sca_wipaccumamtrpt", "example/wip.json").split("> query\n");
        // One leading chunk plus six queries; each index below depends on the step order in
        // wip.json.
        assertEquals(7, queries.length);
        assertTrue(queries[1].contains("rows: 8"), queries[1]);
        // Every bill kind must show up in the unfiltered query as a tab-delimited cell.
        for (String kind : Arrays.asList("TL", "WG", "BG", "GB", "GX")) {
            assertTrue(queries[1].contains("\t" + kind + "\t"), kind);
        }
        assertTrue(queries[1].contains("\tGX\tCU-001\tCUA-001\t"), "cost update joined with its apply bill");
        assertTrue(queries[1].contains("\tBG\tRA-001\t\t2024-01-25\t600\t900\t7.5\t13\t480\t"), "decimals kept by the union");
        List<String> tl = Arrays.asList(queries[2].split("\n"));
        assertTrue(queries[2].contains("rows: 2"), queries[2]);
        assertTrue(tl.stream().anyMatch(l -> l.contains("\tTL\tMA-001\t") && l.contains("\t200\t11\t2100\t")),
                "standard price times the allocated quantity");
        assertTrue(tl.stream().anyMatch(l -> l.contains("\tTL\tMA-002\t") && l.contains("\t50\t11\t300\t")),
                "the standard cost in force on the book date, not last year's");
        // The order filter leaves two rows and removes every row of MO-002.
        assertTrue(queries[3].contains("rows: 2") && !queries[3].contains("MO-002"), queries[3]);
        assertTrue(queries[3].contains("\t80\t11\t1680\t") && queries[3].contains("\t80\t13\t480\t"));
        assertTrue(queries[4].contains("rows: 5") && !queries[4].contains("MO-002"), "pombillno narrows every kind");
        // MA-004's production org has no inventory org: its standard cost is the general one, not MA-003's org's
        assertTrue(queries[5].contains("\tMA-003\t\t2024-02-10\t612\t\t10\t11\t90\t"), queries[5]);
        // MA-004 takes the general standard cost of 11 because its production org has no inventory
        // org.
        assertTrue(queries[5].contains("\tMA-004\t\t2024-02-12\t612\t\t10\t11\t70\t"), queries[5]);
        // Dropping the cost account still returns two rows, and MA-004 is among them.
        assertTrue(queries[6].contains("rows: 2") && queries[6].contains("\tMA-004\t"), "no cost account: " + queries[6]);
    }
}
