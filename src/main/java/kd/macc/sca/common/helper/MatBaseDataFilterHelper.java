package kd.macc.sca.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Filters of the material base data a report may offer.
 */
public final class MatBaseDataFilterHelper {

    private MatBaseDataFilterHelper() {
    }

    /**
     * Filter of the materials ({@code bd_material}) usable by the orgs: created by one of them or by one of their
     * superiors ({@code bos_org.parent} chain), or naming no creating org; and not disabled ({@code enable} "0"/false).
     */
    public static QFilter getBaseFilter(List<Long> orgIds) {
        Set<Long> creators = new LinkedHashSet<>();
        if (orgIds != null && !orgIds.isEmpty()) {
            Map<Long, Long> parents = new HashMap<>();
            for (DynamicObject org : QueryServiceHelper.query("bos_org", "id, parent", null)) {
                parents.put(org.getLong("id"), org.getLong("parent"));
            }
            for (Long orgId : orgIds) {
                Set<Long> seen = new HashSet<>();
                for (Long cur = orgId; cur != null && cur != 0L && seen.add(cur); cur = parents.get(cur)) {
                    creators.add(cur);
                }
            }
        }
        QFilter filter = new QFilter("createorg", "in", creators);
        filter.or(new QFilter("createorg", "is null", null));
        filter.and(new QFilter("enable", "!=", "0"));
        return filter;
    }
}
