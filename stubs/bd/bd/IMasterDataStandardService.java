// Stand-in for Kingdee's bd master-data standard service (DispatchServiceHelper "bd","bd","IMasterDataStandardService"): material-group standards and groups usable by orgs.
// Reads: bd_materialgroupstandard (id, createorg), bd_materialgroup (id, standard, createorg), bos_org (id, parent).
package bd.bd;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * A standard or group is usable by an org when it names no createorg, or its createorg is the org or one of the org's
 * superiors (bos_org.parent chain). Only "bd_material" standards exist here; the entity argument is not checked.
 */
public class IMasterDataStandardService {

    /** Ids of the material-group standards (bd_materialgroupstandard) usable by any of the orgs. */
    public static Set<Long> getGroupStandardByOrgs(String entity, List<Long> orgIds, Boolean includeShared) {
        Set<Long> scope = orgsAndSuperiors(orgIds);
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : DataStore.rows("bd_materialgroupstandard")) {
            if (usable(row, scope)) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }

    /** Filter {@code id in (...)} of the groups (bd_materialgroup) of the standard usable by any of the orgs. */
    public static QFilter getGroupByOrgs(String entity, List<Long> orgIds, Long standardId, boolean includeShared) {
        Set<Long> scope = orgsAndSuperiors(orgIds);
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : DataStore.rows("bd_materialgroup")) {
            if (standardId != null && DataStore.equal(row.get("standard"), standardId) && usable(row, scope)) {
                ids.add(row.getLong("id"));
            }
        }
        return new QFilter("id", "in", ids);
    }

    private static boolean usable(DynamicObject row, Set<Long> scope) {
        Object createOrg = row.get("createorg");
        if (createOrg instanceof DynamicObject) {
            createOrg = ((DynamicObject) createOrg).getPkValue();
        }
        if (createOrg == null || createOrg.toString().trim().isEmpty()) {
            return true;
        }
        for (Long org : scope) {
            if (DataStore.equal(createOrg, org)) {
                return true;
            }
        }
        return false;
    }

    private static Set<Long> orgsAndSuperiors(List<Long> orgIds) {
        Set<Long> scope = new LinkedHashSet<>();
        if (orgIds == null) {
            return scope;
        }
        for (Object id : orgIds) {
            Set<Long> seen = new HashSet<>();
            Object cur = id;
            while (cur != null) {
                DynamicObject org = DataStore.find("bos_org", cur);
                long curId = org != null ? org.getLong("id") : Long.parseLong(cur.toString());
                if (!seen.add(curId)) {
                    break;
                }
                scope.add(curId);
                Object parent = org == null ? null : org.get("parent");
                cur = parent instanceof DynamicObject ? ((DynamicObject) parent).getPkValue() : parent;
            }
        }
        return scope;
    }
}
