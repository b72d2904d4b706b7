// Stand-in for Kingdee's kd.macc.cad.common.helper.ImportServiceHelper: the production orgs of an accounting org the user may query.
// Reads: bos_org (id, functions, relorgs) through OrgUnitServiceHelper.getAllToOrg, perm_userpermitem (user, org, permitem, entity).
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class ImportServiceHelper {

    /**
     * Production orgs (function "04") related to the accounting org (or the org itself when it produces) on which the
     * user holds the query item "47150e89000000ac".
     */
    public static List<Long> getUserHasPermProOrgsByAccOrg(Long accOrgId, String entity, String appId) {
        List<Long> result = new ArrayList<>();
        if (accOrgId == null) {
            return result;
        }
        for (Long prodOrg : OrgUnitServiceHelper.getAllToOrg("10", "04", accOrgId, true)) {
            if (PermItemCheckHelper.isPerm(entity, "47150e89000000ac", appId, prodOrg) && !result.contains(prodOrg)) {
                result.add(prodOrg);
            }
        }
        return result;
    }
}
