// Stand-in for Kingdee's kd.macc.cad.common.helper.CostCenterHelper: the cost centers of an accounting org or of a cost-center group.
// Reads: bos_costcenter (id, accountorg, costcentergroup).
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CostCenterHelper {

    /** The cost centers in the group (bos_costcenter.costcentergroup). */
    public static List<Long> getCostCenterByCCGroup(Long costCenterGroupId) {
        List<Long> ids = new ArrayList<>();
        if (costCenterGroupId == null) {
            return ids;
        }
        for (DynamicObject row : QueryServiceHelper.query("bos_costcenter", "id",
                new QFilter[]{new QFilter("costcentergroup", "=", costCenterGroupId)})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * Filter {@code id in (...)} of the cost centers whose accounting org (bos_costcenter.accountorg) is the org; the
     * factory argument (always null in the callers) is not used.
     */
    public static QFilter getCostCenterByMultFactoryForList(Long orgId, Long factoryId, String appId, String entityId) {
        Set<Long> ids = new LinkedHashSet<>();
        if (orgId != null) {
            for (DynamicObject row : QueryServiceHelper.query("bos_costcenter", "id",
                    new QFilter[]{new QFilter("accountorg", "=", orgId)})) {
                ids.add(row.getLong("id"));
            }
        }
        return new QFilter("id", "in", ids);
    }
}
