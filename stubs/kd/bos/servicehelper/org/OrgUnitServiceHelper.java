// Stand-in for Cosmic's kd.bos.servicehelper.org.OrgUnitServiceHelper: org functions and relations read from the
// data store's bos_org rows: "functions" (comma list of view codes: "10" accounting, "04" production, "05" inventory),
// "parent" (the superior org) and "relorgs" (ids of the orgs it is related to across views).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;

public class OrgUnitServiceHelper {

    public static boolean checkOrgFunction(Long orgId, String viewType) {
        DynamicObject org = DataStore.find("bos_org", orgId);
        return org != null && hasFunction(org, viewType);
    }

    private static boolean hasFunction(DynamicObject org, String viewType) {
        String functions = org.getString("functions");
        return functions != null && Arrays.asList(functions.split(",")).contains(viewType);
    }

    /** The orgs of the target view related to the org (either side of the relation), the org itself if it qualifies. */
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId, boolean includeSelf) {
        List<Long> result = new ArrayList<>();
        for (DynamicObject org : DataStore.rows("bos_org")) {
            long id = org.getLong("id");
            boolean related = id == orgId ? includeSelf
                    : relates(org, orgId) || relates(DataStore.find("bos_org", orgId), id);
            if (related && hasFunction(org, toViewType)) {
                result.add(id);
            }
        }
        return result;
    }

    private static boolean relates(DynamicObject org, long otherId) {
        Object rel = org == null ? null : org.get("relorgs");
        if (rel instanceof Collection) {
            for (Object o : (Collection<?>) rel) {
                if (DataStore.equal(o, otherId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The orgs of the view below the given ones in the parent chain (and the given ones, when asked). */
    public static List<Long> getAllSubordinateOrgs(Long viewType, List<Long> orgIds, boolean includeSelf) {
        String view = String.format("%02d", viewType);
        List<Long> result = new ArrayList<>();
        for (DynamicObject org : DataStore.rows("bos_org")) {
            long id = org.getLong("id");
            boolean under = includeSelf && orgIds.contains(id);
            for (DynamicObject p = parent(org); !under && p != null; p = parent(p)) {
                under = orgIds.contains(p.getLong("id"));
            }
            if (under && hasFunction(org, view)) {
                result.add(id);
            }
        }
        return result;
    }

    private static DynamicObject parent(DynamicObject org) {
        Object p = org.get("parent");
        return p == null ? null : DataStore.find("bos_org", p instanceof DynamicObject ? ((DynamicObject) p).getPkValue() : p);
    }
}
