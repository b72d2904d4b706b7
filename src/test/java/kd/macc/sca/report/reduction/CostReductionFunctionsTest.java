/*
 * Tests two cost reduction functions. CostReductionItemDealFunction maps each row's @-separated
 * tree path. CostRedutionCalcUnitAmtFunction runs once per material group, orders the group's rows
 * by tree path, and adds the rounding gap between a parent's per-unit amount and its children's
 * sum to one child.
 */
package kd.macc.sca.report.reduction;

import static kd.bos.algox.TestData.assertNum;
import static kd.bos.algox.TestData.bd;
import static kd.bos.algox.TestData.dsx;
import static kd.bos.algox.TestData.meta;
import static kd.bos.algox.TestData.rows;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.RowMeta;

/** Sub-item folding and the rounding difference of per-unit amounts in the cost reduction reports. */
class CostReductionFunctionsTest {

    @Test
    void itemRowsOfASubItemEndingInZeroLoseTheirSubMaterialAndKeepRootAndLastNode() {
        // "P@S1@0" ends in node 0, so it becomes "P@0" and its sub-material, number, unit, group
        // and name reset to 0L or "". "P@S1@S2" keeps only its root and last node, "P@S2", with
        // its columns. A one-node path and a null path pass through unchanged.
        RowMeta m = meta("treepath:s,submaterial:l,submaterialnum:s,subbaseunit:l,group:l,groupname:s");
        List<Object[]> r = rows(dsx(m,
                new Object[]{"P@S1@0", 5L, "S1", 8L, 3L, "G"},
                new Object[]{"P@S1@S2", 6L, "S2", 8L, 3L, "G"},
                new Object[]{"P", 7L, "P", 8L, 3L, "G"},
                new Object[]{null, 9L, "X", 8L, 3L, "G"})
                .map(new CostReductionItemDealFunction()));
        assertArrayEquals(new Object[]{"P@0", 0L, "", 0L, 0L, ""}, r.get(0));
        assertArrayEquals(new Object[]{"P@S2", 6L, "S2", 8L, 3L, "G"}, r.get(1));
        assertArrayEquals(new Object[]{"P", 7L, "P", 8L, 3L, "G"}, r.get(2));
        assertArrayEquals(new Object[]{null, 9L, "X", 8L, 3L, "G"}, r.get(3));
    }

    @Test
    void roundingDifferenceGoesToTheLargestOfSeveralChildren() {
        RowMeta m = meta("material:l,treepath:s,curunitamt:d,sumunitamt:d");
        // For material 1, children a, b and c give 3 × 3.33 = 9.99 against 10.00, so the 0.01 goes
        // to 1@a, the first of the tied children by path. Their sumunitamt values already add up
        // to 3. For material 2, 2 + 2.5 = 4.5 against 5 puts 0.5 on 2@b, giving 3. In sumunitamt,
        // 2 + 2 = 4 against 5 gives 1 to 2@a, the first of the tie.
        List<Object[]> r = rows(dsx(m,
                new Object[]{1L, "1@c", bd("3.33"), bd("1")},
                new Object[]{1L, "1", bd("10.00"), bd("3")},
                new Object[]{1L, "1@a", bd("3.33"), bd("1")},
                new Object[]{1L, "1@b", bd("3.33"), bd("1")},
                new Object[]{1L, "1@a@x", bd("1.00"), bd("1")},
                new Object[]{2L, "2", bd("5"), bd("5")},
                new Object[]{2L, "2@a", bd("2"), bd("2")},
                new Object[]{2L, "2@b", bd("2.5"), bd("2")})
                .groupBy(new String[]{"material"}).reduceGroup(new CostRedutionCalcUnitAmtFunction()));
        assertEquals(8, r.size());
        // Sorted output for material 1 is 1, 1@a, 1@a@x, 1@b, 1@c, followed by 2, 2@a, 2@b.
        assertEquals("1", r.get(0)[1], "rows come out ordered by tree path");
        assertEquals("1@a", r.get(1)[1]);
        assertNum("3.34", r.get(1)[2]);
        assertNum("3.33", r.get(3)[2]);
        assertNum("1.00", r.get(2)[2], "a single child is left alone");
        assertNum("1", r.get(1)[3], "children summing to the parent are left alone");
        assertNum("3", r.get(7)[2], "2@b is the largest child of 2");
        assertNum("3", r.get(6)[3], "on a tie the first largest child takes it");
        assertNum("2", r.get(7)[3]);
    }

    @Test
    void withoutTheSumColumnOnlyTheCurrentAmountIsBalanced() {
        // This meta has no sumunitamt column, and the path column is spelled treePath. Only
        // curunitamt is balanced: 1 − 3 × 0.33 = 0.01 goes to 1@a.
        RowMeta m = meta("material:l,treePath:s,curunitamt:d");
        List<Object[]> r = rows(dsx(m, new Object[]{1L, "1", bd("1")}, new Object[]{1L, "1@a", bd("0.33")},
                new Object[]{1L, "1@b", bd("0.33")}, new Object[]{1L, "1@c", bd("0.33")})
                .groupBy(new String[]{"material"}).reduceGroup(new CostRedutionCalcUnitAmtFunction()));
        assertNum("0.34", r.get(1)[2]);
        assertNum("0.33", r.get(2)[2]);
    }
}
