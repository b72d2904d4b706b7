/*
 * Rewrites each row's material group number and id to those of the matTypeMap group whose long
 * number equals the row's, or is a prefix of it followed by the delimiter. Rows with no long
 * number or no match pass through unchanged, and the row meta stays the source's.
 */
package kd.macc.sca.report.clac;

import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.cad.common.helper.MaterialGroupHelper;

/**
 * 按所选级次汇总物料分类：把每行的物料分类换成其在所选级次上的上级分类（按长编码前缀），
 * matTypeMap 为 长编码 -> "物料分组编码 / 物料分组ID"。
 */
public class MatTypeSumDataDealFunction extends MapFunction {
    private static final long serialVersionUID = 1L;

    private final Map<String, String> matTypeMap;
    private final String longNumberDLM = MaterialGroupHelper.getLongNumberDLM();

    public MatTypeSumDataDealFunction(Map<String, String> matTypeMap) {
        this.matTypeMap = matTypeMap;
    }

    @Override
    public RowX map(RowX row) {
        String longNumber = row.getString(sourceRowMeta.getFieldIndex("longnumber"));
        if (longNumber == null) {
            return row;
        }
        // The first match in map order wins. For example, with delimiter d, key 01 matches 01 and
        // 01d02, but not 012.
        for (Map.Entry<String, String> entry : matTypeMap.entrySet()) {
            String groupLongNumber = entry.getKey();
            if (longNumber.equals(groupLongNumber) || longNumber.startsWith(groupLongNumber + longNumberDLM)) {
                // Each value must read number, space, slash, space, numeric id; otherwise the
                // index or Long.valueOf throws.
                String[] numberAndId = entry.getValue().split(" / ");
                row.set(sourceRowMeta.getFieldIndex("materialgroupnumber"), numberAndId[0]);
                row.set(sourceRowMeta.getFieldIndex("materialgroup"), Long.valueOf(numberAndId[1]));
                break;
            }
        }
        return row;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }
}
