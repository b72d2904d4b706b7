package kd.macc.sca.algox.utils;

import static kd.bos.algox.TestData.dsx;
import static kd.bos.algox.TestData.rows;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataType;
import kd.bos.algox.DataSetX;

class DataSetXHelperTest {

    @Test
    void unionIfRowDiffAlignsByNameAndFillsMissingColumnsWithNull() {
        DataSetX detail = dsx("k:s,amt:d,datatype:s", new Object[]{"a", BigDecimal.ONE, "6"});
        DataSetX total = dsx("datatype:s,k:s,allo:i", new Object[]{"9", "b", 1});
        DataSetX u = DataSetXHelper.unionIfRowDiff(detail, total);
        assertArrayEquals(new String[]{"k", "amt", "datatype", "allo"}, u.getRowMeta().getFieldNames());
        assertEquals(DataType.IntegerType, u.getRowMeta().getFields()[3].getDataType());
        List<Object[]> r = rows(u);
        assertArrayEquals(new Object[]{"a", BigDecimal.ONE, "6", null}, r.get(0));
        assertArrayEquals(new Object[]{"b", null, "9", 1}, r.get(1));
    }
}
