// Stand-in for Kingdee's kd.macc.cad.common.helper.SysParamHelper: the books' cost-reduction parameters.
// Reads: cad_sysparam (costaccount, restoredimension, restorecalcrange).
package kd.macc.cad.common.helper;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SysParamHelper {

    /**
     * Rows {costaccount, restoredimension, restorecalcrange} of the books' cad_sysparam rows that set a reduction
     * dimension ("B" = by production org, which shows the production-org field); restorecalcrange is a comma string of ranges, "" when unset.
     */
    public static DynamicObjectCollection getRestoreCalcRangeByCostAccount(Set<Long> costAccountIds) {
        if (costAccountIds == null || costAccountIds.isEmpty()) {
            return new DynamicObjectCollection();
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("cad_sysparam",
                "costaccount, restoredimension, restorecalcrange",
                new QFilter[]{new QFilter("costaccount", "in", costAccountIds),
                        new QFilter("restoredimension", "is not null", null)});
        for (DynamicObject row : rows) {
            if (row.get("restorecalcrange") == null) {
                row.set("restorecalcrange", "");
            }
        }
        return rows;
    }
}
