// Stand-in for Kingdee's kd.macc.cad.common.helper.CostTypeHelper: the standard cost type a book uses in an org (per production org when given).
// Reads: sca_startstdcost (org, entryentity.costaccount, entryentity.costtype, entryentity.manuorg).
package kd.macc.cad.common.helper;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CostTypeHelper {

    /**
     * The cost type of the book's line in the org: the line of that production org when one is given, else a line
     * naming no production org, else the first line with a cost type; 0 when none.
     */
    public static Long getCostTypeIdByManuOrgIdFromCal(Long costAccountId, Long orgId, Long manuOrgId) {
        DynamicObjectCollection rows = QueryServiceHelper.query("sca_startstdcost",
                "entryentity.costtype costtype, entryentity.manuorg manuorg",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("entryentity.costaccount", "=", costAccountId),
                        new QFilter("entryentity.costtype", "is not null", null)});
        Long general = null;
        Long first = null;
        for (DynamicObject row : rows) {
            long type = row.getLong("costtype");
            if (type == 0L) {
                continue;
            }
            if (first == null) {
                first = type;
            }
            long manuOrg = row.getLong("manuorg");
            if (manuOrgId != null && manuOrg != 0L && DataStore.equal(manuOrg, manuOrgId)) {
                return type;
            }
            if (manuOrg == 0L && general == null) {
                general = type;
            }
        }
        return general != null ? general : first != null ? first : 0L;
    }
}
