// Stand-in for Kingdee's kd.macc.cad.common.helper.OrgHelper: the accounting orgs the user may use, and the multi-factory switch.
// Reads: bos_org (id, functions), perm_userpermitem (user, org, permitem, entity) through PermItemCheckHelper, cad_sysparam (org, enablemultifactory).
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import host.DataStore;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class OrgHelper {
    /** The query permission item. */
    private static final String QUERY_ITEM = "47150e89000000ac";

    /** Accounting orgs (function "10") on which the user holds the query item, in bos_org order. */
    public static List<Long> getHasPermAccountOrgIds(String entity, String appId) {
        return getHasPermAccountOrgIdsByPermItem(entity, appId, QUERY_ITEM);
    }

    /** Accounting orgs (function "10") on which the user holds the given item, in bos_org order. */
    public static List<Long> getHasPermAccountOrgIdsByPermItem(String entity, String appId, String permItem) {
        List<Long> result = new ArrayList<>();
        for (DynamicObject org : DataStore.rows("bos_org")) {
            Long id = org.getLong("id");
            if (OrgUnitServiceHelper.checkOrgFunction(id, "10") && PermItemCheckHelper.isPerm(entity, permItem, appId, id)
                    && !result.contains(id)) {
                result.add(id);
            }
        }
        return result;
    }

    /** As getHasPermAccountOrgIds, with the current org (RequestContext) first when it is one of them. */
    public static List<Long> getCurrAccountOrg(String entity, String appId) {
        List<Long> orgs = getHasPermAccountOrgIds(entity, appId);
        Long current = RequestContext.get().getOrgId();
        if (orgs.remove(current)) {
            orgs.add(0, current);
        }
        return orgs;
    }

    /** True when a cad_sysparam row of the org has enablemultifactory true. */
    public static boolean isOrgEnableMultiFactory(Long orgId) {
        if (orgId == null) {
            return false;
        }
        for (DynamicObject row : DataStore.rows("cad_sysparam")) {
            if (DataStore.equal(row.get("org"), orgId) && row.getBoolean("enablemultifactory")) {
                return true;
            }
        }
        return false;
    }
}
