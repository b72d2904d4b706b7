package kd.bos.algox;

import static kd.bos.algox.TestData.assertNum;
import static kd.bos.algox.TestData.bd;
import static kd.bos.algox.TestData.ds;
import static kd.bos.algox.TestData.dsx;
import static kd.bos.algox.TestData.rows;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;

/** The expression grammar and the DataSet/DataSetX operations as the report code uses them. */
class DataSetEngineTest {

    private static Date day(int d) {
        return new Date(d * 86_400_000L);
    }

    @Test
    void filtersAsWrittenInTheReports() {
        DataSet src = ds("id:l,matresource:s,sumrow:i,period:l,mfgtype:s",
                new Object[]{1L, "M1", 0, 7L, "5"}, new Object[]{2L, "", 0, 8L, "1"},
                new Object[]{3L, null, 1, 9L, "1"}, new Object[]{4L, null, 0, null, "6"});
        String cond = "(matresource is not null and matresource != '') or sumrow == 1";
        assertEquals(2, rows(src.copy().filter(cond)).size());
        assertEquals(1, rows(src.copy().filter("sumrow == 1")).size());
        assertEquals(2, rows(src.copy().filter("period in (7,9)")).size());
        assertEquals(2, rows(src.copy().filter("mfgtype != '1'")).size());
        assertEquals(2, rows(src.copy().filter("period <> 8")).size(), "null compares false");
        assertEquals(1, rows(src.filter("period is null")).size());
    }

    @Test
    void dateWindowWithAndWithoutBlankBeforeParenthesis() {
        DataSetX x = dsx("srcauditdate:t,effectdate:t,expdate:t,effectdateunit:t,expdateunit:t",
                new Object[]{day(5), day(1), day(9), null, null},
                new Object[]{new Timestamp(day(5).getTime()), day(1), day(9), day(2), day(6)},
                new Object[]{day(5), day(1), day(9), day(6), day(8)},
                new Object[]{day(10), day(1), day(9), null, null});
        String noBlank = "srcauditdate>=effectdate and srcauditdate<=expdate "
                + "and(effectdateunit is null or (srcauditdate>=effectdateunit and srcauditdate<=expdateunit))";
        assertEquals(2, rows(x.filter(noBlank)).size());
        assertEquals(2, rows(x.filter(noBlank.replace("and(", "and ("))).size());
    }

    @Test
    void selectItemsLiteralsAliasesAndCase() {
        DataSet src = ds("datatype:s,matunit:l,resource:l,resourceunit:i,unit:l,stdprice:d,qty:d,name:s,materialgroup:l",
                new Object[]{"4", 11L, 0L, null, 13L, bd("2.5"), bd("4"), "N1", 100L},
                new Object[]{"2", 11L, 5L, 10, 13L, bd("1"), bd("3"), "N2", 100L},
                new Object[]{"2", 11L, 0L, null, 13L, null, bd("3"), "N3", 100L});
        DataSet out = src.select("'' as applybillno,10 as resourceunit2, 0.0 as actualqty,stdprice*qty as amount,"
                + " case when datatype = '4' then matunit when resource is not null and resource>0 then resourceunit"
                + " else unit end baseunit,name matname,materialgroup group");
        RowMeta m = out.getRowMeta();
        assertArrayEquals(new String[]{"applybillno", "resourceunit2", "actualqty", "amount", "baseunit", "matname",
                "group"}, m.getFieldNames());
        assertEquals(DataType.IntegerType, m.getFields()[1].getDataType());
        assertEquals(DataType.BigDecimalType, m.getFields()[2].getDataType());
        assertEquals(DataType.LongType, m.getFields()[4].getDataType());
        List<Object[]> r = rows(out);
        assertEquals("", r.get(0)[0]);
        assertEquals(10, r.get(0)[1]);
        assertNum("0", r.get(0)[2]);
        assertNum("10", r.get(0)[3]);
        assertNull(r.get(2)[3]);
        assertEquals(11L, r.get(0)[4]);
        assertEquals(10L, r.get(1)[4], "case result takes the type of its first branch");
        assertEquals(13L, r.get(2)[4]);
    }

    @Test
    void booleanColumnsAndAddField() {
        DataSet src = ds("isoutsource:b,matname:s,resourcename:s,isbulkmaterial:b",
                new Object[]{true, "mat", "res", null}, new Object[]{false, "mat", "res", true});
        List<Object[]> r = rows(src.select("case when isoutsource then matname else resourcename end matresource,isbulkmaterial")
                .addField("123456789012", "currency")
                .addField("case when isbulkmaterial is not null and isbulkmaterial then '1' else '0' end isbulk",
                        "isbulk"));
        assertEquals("mat", r.get(0)[0]);
        assertEquals("res", r.get(1)[0]);
        assertEquals(123456789012L, r.get(0)[2]);
        assertEquals("0", r.get(0)[3]);
        assertEquals("1", r.get(1)[3]);
    }

    @Test
    void fieldLookupIgnoresCaseAndCopyIsIndependent() {
        DataSet src = ds("treepath:s,qty:d", new Object[]{"1", bd("1")}, new Object[]{"1@2", bd("2")});
        assertEquals(0, src.getRowMeta().getFieldIndex("treePath"));
        assertEquals(-1, src.getRowMeta().getFieldIndex("nothing", false));
        assertThrows(IllegalArgumentException.class, () -> src.getRowMeta().getFieldIndex("nothing"));
        assertEquals(1, rows(src.select("TREEPATH,Qty").filter("QTY > 1")).size());

        DataSet copy = src.copy();
        assertEquals(2, rows(copy).size());
        assertFalse(copy.hasNext());
        assertTrue(src.hasNext());
        assertEquals("1", src.next().getString("treePath"));
        assertEquals(1, rows(src).size());
        assertFalse(src.hasNext());
    }

    @Test
    void unionMatchesColumnsByName() {
        DataSet a = ds("x:l,y:s", new Object[]{1L, "a"});
        DataSet b = ds("y:s,x:l", new Object[]{"b", 2L});
        List<Object[]> r = rows(a.union(b));
        assertArrayEquals(new Object[]{2L, "b"}, r.get(1));
        List<Object[]> rx = rows(dsx("x:l,y:s", new Object[]{1L, "a"}).union(dsx("y:s,x:l", new Object[]{"b", 2L})));
        assertArrayEquals(new Object[]{2L, "b"}, rx.get(1));
    }

    @Test
    void joinsOnTwoPairsWithOneSelectListOverBothSides() {
        DataSet orders = ds("manubill:s,manuentryseq:i,qty:d",
                new Object[]{"MO1", 1, bd("5")}, new Object[]{"MO1", 2, bd("6")}, new Object[]{"MO2", 1, bd("7")});
        DataSet trades = ds("manubill:s,manuentryseq:i,tradebillno:s,stdprice:d,qty:d",
                new Object[]{"MO1", 1, "T1", bd("2"), bd("3")}, new Object[]{"MO1", 1, "T2", bd("1"), bd("4")},
                new Object[]{"MO2", 1, "T3", bd("1"), bd("1")});
        List<Object[]> r = rows(orders.copy().join(trades.copy(), JoinType.LEFT).on("manubill", "manubill")
                .on("manuentryseq", "manuentryseq")
                .select(new String[]{"'9' as settleorg", "manubill", "qty"}, new String[]{"tradebillno", "qty tq"})
                .finish());
        assertEquals(4, r.size(), "two matches give two rows, the unmatched left row one");
        assertArrayEquals(new Object[]{"9", "MO1", bd("6"), null, null}, r.get(2));

        DataSet one = trades.join(orders, JoinType.INNER).on("manubill", "manubill").on("manuentryseq", "manuentryseq")
                .select(new String[]{"tradebillno", "qty", "stdprice*qty as amount", "'' as applybillno"}).finish();
        List<Object[]> r1 = rows(one);
        assertEquals(3, r1.size());
        assertArrayEquals(new Object[]{"T1", bd("3"), bd("6"), ""}, r1.get(0), "qty resolved on the left first");

        DataSetX jx = dsx("costobject:l,a:s", new Object[]{1L, "a"}, new Object[]{2L, "b"})
                .leftJoin(dsx("costobject:l,inputqty:d", new Object[]{1L, bd("4")}))
                .on("costobject", "costobject").select(new String[]{"costobject", "a"}, new String[]{"inputqty"});
        List<Object[]> rx = rows(jx);
        assertArrayEquals(new Object[]{2L, "b", null}, rx.get(1));
    }

    @Test
    void groupingOfDataSet() {
        DataSet src = ds("k:s,amount:d,n:i", new Object[]{"a", bd("1.5"), 1}, new Object[]{"b", null, 2},
                new Object[]{"a", bd("2"), 3}, new Object[]{"b", null, 4});
        List<Object[]> sums = rows(src.copy().groupBy(new String[]{"k"}).sum("amount").sum("n").finish());
        assertArrayEquals(new Object[]{"a", bd("3.5"), 4L}, sums.get(0));
        assertArrayEquals(new Object[]{"b", null, 6L}, sums.get(1), "all null sums to null; ints sum to Long");
        assertEquals(2, rows(src.copy().groupBy(new String[]{"k"}).finish()).size(), "no aggregate = distinct keys");
        assertEquals(4, rows(src.select("k,n").union(ds("k:s,n:i", new Object[]{"a", 1})).distinct()).size());
    }

    @Test
    void groupingOfDataSetXAccumulatesAggregations() {
        DataSetX src = dsx("k:s,curqty:d,curamt:d,price:d", new Object[]{"a", bd("1"), bd("10"), bd("3")},
                new Object[]{"a", bd("2"), bd("20"), bd("5")}, new Object[]{"b", bd("4"), null, null});
        DataSetX g = src.groupBy(new String[]{"k"}).sum("curqty", "sumqty").sum("curamt", "sumamt");
        g = g.max("price");
        assertArrayEquals(new String[]{"k", "sumqty", "sumamt", "price"}, g.getRowMeta().getFieldNames());
        List<Object[]> r = rows(g);
        assertArrayEquals(new Object[]{"a", bd("3"), bd("30"), bd("5")}, r.get(0));
        assertArrayEquals(new Object[]{"b", bd("4"), null, null}, r.get(1));
        List<Object[]> all = rows(src.groupBy(new String[0]).sum("curqty"));
        assertEquals(1, all.size(), "no key: one group");
        assertNum("7", all.get(0)[0]);
        assertThrows(IllegalStateException.class, () -> src.sum("curqty"));
    }

    @Test
    void mapReduceOrderAndFieldOperationsOfDataSetX() {
        DataSetX src = dsx("k:s,v:i", new Object[]{"b", 2}, new Object[]{"a", null}, new Object[]{"a", 1});
        DataSetX mapped = src.map(new MapFunction() {
            private static final long serialVersionUID = 1L;

            @Override
            public RowMeta getResultRowMeta() {
                return sourceRowMeta;
            }

            @Override
            public RowX map(RowX row) {
                row.set(sourceRowMeta.getFieldIndex("V"), row.getInteger(1) == null ? -1 : row.getInteger(1) * 10);
                return row;
            }
        });
        assertEquals(2, rows(src).get(0)[1], "map works on copies");
        List<Object[]> ordered = rows(mapped.orderBy(new String[]{"k desc", "v"}));
        assertArrayEquals(new Object[]{"b", 20}, ordered.get(0));
        assertArrayEquals(new Object[]{"a", -1}, ordered.get(1));
        assertEquals(null, rows(src.orderBy(new String[]{"v asc"})).get(0)[1], "nulls first");

        DataSetX counted = src.groupBy(new String[]{"k"}).reduceGroup(new GroupReduceFunction() {
            private static final long serialVersionUID = 1L;

            @Override
            public RowMeta getResultRowMeta() {
                return sourceRowMeta;
            }

            @Override
            public void reduce(Iterable<RowX> rows, Collector collector) {
                int n = 0;
                RowX last = null;
                for (RowX r : rows) {
                    n++;
                    last = r;
                }
                last.set(1, n);
                collector.collect(last);
            }
        });
        assertEquals(2, rows(counted).get(1)[1]);

        DataSetX f = src.addFields(new Field[]{new Field("sumrow", DataType.IntegerType)}, new Object[]{1})
                .removeFields("v").select(new String[]{"sumrow", "k"}).distinct(new String[]{"k"});
        assertArrayEquals(new Object[]{1, "b"}, rows(f).get(0));
        assertEquals(0, rows(src.filter("1=2")).size());
    }
}
