/*
 * Rewrites rows for single-level display while keeping the source row layout. A treepath split on
 * @ is shortened to its first and last segments. When that last segment is 0, the submaterial, its
 * number, base unit and group columns are cleared.
 */
package kd.macc.sca.report.reduction;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

import org.apache.commons.lang3.StringUtils;

/**
 * 处理非分级多级状态下的子项展示问题。
 */
public class CostReductionItemDealFunction extends MapFunction {

    private static final long serialVersionUID = 1L;
    @Override
    public RowMeta getResultRowMeta() {
        return this.sourceRowMeta;
    }

    @Override
    public RowX map(RowX row) {
        String treepath = row.getString(this.sourceRowMeta.getFieldIndex("treepath"));
        if (!StringUtils.isEmpty(treepath)) {
            String[] splitArr = treepath.split("@");
            if (splitArr.length > 1) {
                String last = splitArr[splitArr.length - 1];
                // For A@B@0 the path becomes A@0 and sub columns are blanked; A@B@C becomes A@C
                // with sub columns kept; a one-segment path is untouched.
                if ("0".equals(last)) {
                    row.set(this.sourceRowMeta.getFieldIndex("submaterial"), 0L);
                    row.set(this.sourceRowMeta.getFieldIndex("submaterialnum"), "");
                    row.set(this.sourceRowMeta.getFieldIndex("subbaseunit"), 0L);
                    row.set(this.sourceRowMeta.getFieldIndex("group"), 0L);
                    row.set(this.sourceRowMeta.getFieldIndex("groupname"), "");
                }
                row.set(this.sourceRowMeta.getFieldIndex("treepath"), splitArr[0] + "@" + last);
            }
        }
        return row;
    }


}
