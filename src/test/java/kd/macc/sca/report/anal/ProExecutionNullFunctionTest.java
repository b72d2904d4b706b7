/*
 * Maps rows of meta M through ProExecutionNullFunction and reads the columns back by name. The
 * constructor's deal type selects the work. "1" converts the actual resource quantity, "2" the
 * planned and last planned quantities, and "3" the standard and last standard quantities. "0"
 * fills empty cells with defaults. In the conversion tests, resource rows in unit 9 are divided by
 * 60, and actual quantities in unit 8 by 3600. Converted rows get ScaCommonConstant.HOUR as base
 * unit and precision 2. Rows with another element, resource 0, another unit, or a unit already in
 * hours keep their values.
 */
package kd.macc.sca.report.anal;

import static kd.bos.algox.TestData.assertNum;
import static kd.bos.algox.TestData.bd;
import static kd.bos.algox.TestData.dsx;
import static kd.bos.algox.TestData.get;
import static kd.bos.algox.TestData.meta;
import static kd.bos.algox.TestData.row;
import static kd.bos.algox.TestData.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.RowMeta;
import kd.macc.cad.common.constants.ElementConstant;
import kd.macc.sca.common.constants.ScaCommonConstant;

/** Unit conversion of resource quantities to hours and the defaults of empty values (production execution analysis). */
class ProExecutionNullFunctionTest {

    private static final RowMeta M = meta("resource:l,mfgelement:l,baseunit:l,precision:i,actualqty:d,planqty:d,"
            + "lastplanqty:d,standardqty:d,laststandardqty:d,tracknumbernum:s,mfgsubelement:l,mat:l,matname:s,"
            + "matnum:s,matunit:l,resourcenum:s,resourcename:s,matresource:s,matresourcenum:s,inputqty:d,outputqty:d,"
            + "outputqtysum:d,actualamt:d,unit:l,basprecision:i,lastplanamt:d,laststandardamt:d");
    /**
     * The element id that marks a resource row; rows using element 99 instead are expected to stay
     * as they are.
     */
    private static final Long RES = ElementConstant.RESOURCE_ID;

    /**
     * Builds a DataSetX from the rows, maps it through the function, and collects the results as
     * arrays in M's column order, which v then reads by name.
     */
    private static List<Object[]> map(String dealType, Object[]... rows) {
        return rows(dsx(M, rows).map(new ProExecutionNullFunction(dealType)));
    }

    private static Object v(Object[] r, String name) {
        return get(M, r, name);
    }

    @Test
    void actualResourceQuantityInMinutesOrUnit8BecomesHours() {
        // Rows in order: unit 9, unit 8, already hours, another element, resource 0.
        List<Object[]> r = map("1",
                row(M, "resource", 5L, "mfgelement", RES, "baseunit", 9L, "precision", 4, "actualqty", bd("90")),
                row(M, "resource", 5L, "mfgelement", RES, "baseunit", 8L, "precision", 4, "actualqty", bd("7200")),
                row(M, "resource", 5L, "mfgelement", RES, "baseunit", ScaCommonConstant.HOUR, "precision", 4, "actualqty", bd("7")),
                row(M, "resource", 5L, "mfgelement", 99L, "baseunit", 9L, "precision", 4, "actualqty", bd("90")),
                row(M, "resource", 0L, "mfgelement", RES, "baseunit", 9L, "precision", 4, "actualqty", bd("90")));
        // 90 / 60 = 1.5, checked with BigDecimal equals, so the ten-place scale is part of what is
        // expected.
        assertEquals(new BigDecimal("1.5000000000"), v(r.get(0), "actualqty"));
        assertEquals(ScaCommonConstant.HOUR, v(r.get(0), "baseunit"));
        assertEquals(2, v(r.get(0), "precision"));
        // 7200 / 3600 = 2.
        assertNum("2", v(r.get(1), "actualqty"));
        assertEquals(ScaCommonConstant.HOUR, v(r.get(1), "baseunit"));
        for (int i = 2; i < 5; i++) {
            assertEquals(4, v(r.get(i), "precision"), "row " + i + " unchanged");
        }
        assertNum("90", v(r.get(3), "actualqty"));
        assertNum("90", v(r.get(4), "actualqty"));
    }

    @Test
    void plannedAndStandardResourceQuantitiesAreDividedBy60() {
        // Deal types 2 and 3 both map this same array.
        Object[][] in = {
                row(M, "resource", 5L, "mfgelement", RES, "baseunit", 9L, "planqty", bd("120"), "lastplanqty", bd("60"),
                        "standardqty", bd("30"), "laststandardqty", bd("6")),
                row(M, "resource", 5L, "mfgelement", null, "baseunit", null, "planqty", bd("60")),
                row(M, "resource", 5L, "mfgelement", RES, "baseunit", 5L, "planqty", bd("60"), "standardqty", bd("60")),
                row(M, "resource", 5L, "mfgelement", 99L, "baseunit", 9L, "planqty", bd("60"), "standardqty", bd("60"))};
        List<Object[]> plan = map("2", in);
        // 120 / 60 = 2 and 60 / 60 = 1, while the standard quantity of 30 is left as is under deal
        // type 2.
        assertNum("2", v(plan.get(0), "planqty"));
        assertNum("1", v(plan.get(0), "lastplanqty"));
        assertNum("30", v(plan.get(0), "standardqty"));
        assertEquals(ScaCommonConstant.HOUR, v(plan.get(0), "baseunit"));
        assertEquals(2, v(plan.get(0), "precision"));
        // A row with null element and null unit is still divided (60 gives 1), and its missing
        // last planned quantity becomes 0.
        assertNum("1", v(plan.get(1), "planqty"));
        assertNum("0", v(plan.get(1), "lastplanqty"));
        assertNum("60", v(plan.get(2), "planqty"));
        assertNum("60", v(plan.get(3), "planqty"));

        List<Object[]> std = map("3", in);
        // 30 / 60 = 0.5 and 6 / 60 = 0.1, while the planned quantity stays 120 under deal type 3.
        assertNum("0.5", v(std.get(0), "standardqty"));
        assertNum("0.1", v(std.get(0), "laststandardqty"));
        assertNum("120", v(std.get(0), "planqty"));
        assertNum("60", v(std.get(2), "standardqty"));
    }

    @Test
    void otherDealTypeFillsEmptyValues() {
        // Deal type 0 turns missing strings into "", missing ids into 0L and missing decimals into
        // BigDecimal.ZERO. baseunit is copied from unit (13) and precision from basprecision (3),
        // and given values such as mat and actualamt are kept.
        Object[] r = map("0", row(M, "unit", 13L, "basprecision", 3, "mat", 4L, "actualamt", bd("7"))).get(0);
        assertEquals("", v(r, "tracknumbernum"));
        assertEquals(0L, v(r, "mfgelement"));
        assertEquals(0L, v(r, "resource"));
        assertEquals(4L, v(r, "mat"));
        assertEquals("", v(r, "matresource"));
        assertEquals(BigDecimal.ZERO, v(r, "inputqty"));
        assertNum("7", v(r, "actualamt"));
        assertEquals(13L, v(r, "baseunit"));
        assertEquals(3, v(r, "precision"));
        assertEquals(BigDecimal.ZERO, v(r, "laststandardamt"));
    }
}
