// Stand-in for Kingdee's kd.macc.cad.common.helper.PermItemCheckHelper: whether the signed-in user holds a permission item on orgs.
// Reads: perm_userpermitem (user, org, permitem, optional entity); the user is RequestContext.get().getCurrUserId().
package kd.macc.cad.common.helper;

import java.util.Set;

import host.DataStore;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

public class PermItemCheckHelper {

    /**
     * True only when a perm_userpermitem row grants the signed-in user this permission item on this org; a row that
     * names an entity only counts for that entity. No row, no permission (appId is not checked).
     */
    public static boolean isPerm(String entity, String permItem, String appId, Long orgId) {
        if (orgId == null || permItem == null) {
            return false;
        }
        long userId = RequestContext.get().getCurrUserId();
        for (DynamicObject row : DataStore.rows("perm_userpermitem")) {
            if (!DataStore.equal(row.get("user"), userId) || !DataStore.equal(row.get("org"), orgId)
                    || !DataStore.equal(row.get("permitem"), permItem)) {
                continue;
            }
            Object rowEntity = row.get("entity");
            if (rowEntity == null || rowEntity.toString().trim().isEmpty() || rowEntity.toString().equals(entity)) {
                return true;
            }
        }
        return false;
    }

    /** True when the user holds the item on every one of the orgs; false for no org at all. */
    public static boolean isAllPerm(String entity, String permItem, String appId, Set<Long> orgIds) {
        if (orgIds == null || orgIds.isEmpty()) {
            return false;
        }
        for (Long orgId : orgIds) {
            if (!isPerm(entity, permItem, appId, orgId)) {
                return false;
            }
        }
        return true;
    }
}
