// Stand-in for Kingdee's kd.macc.cad.common.helper.StartCostHelper: the cost accounts started for standard costing, their policies, currencies and period types.
// Reads: sca_startstdcost (org, appnum, entryentity.costaccount[.ismainaccount], entryentity.isenabled, entryentity.calpolicy[.periodtype]), cal_bd_costaccount (id, ismainaccount), cal_bd_calpolicy (id, currency, periodtype), cal_sysctrlentity (org, entry.costaccount, entry.isendinit).
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class StartCostHelper {

    /** Period type filter (bd_period.periodtype) of the book's calculation policy in the org; periodtype > 0 when unknown. */
    public static QFilter getPeriodTypeFilter(String appId, Long orgId, Long costAccountId) {
        List<QFilter> filters = new ArrayList<>();
        if (!isBlank(appId)) {
            filters.add(new QFilter("appnum", "=", appId));
        }
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter("entryentity.costaccount", "=", costAccountId));
        DynamicObjectCollection rows = QueryServiceHelper.query("sca_startstdcost",
                "entryentity.calpolicy calpolicy, entryentity.calpolicy.periodtype periodtype",
                filters.toArray(new QFilter[0]));
        Set<Long> periodTypes = new LinkedHashSet<>();
        for (DynamicObject row : rows) {
            long type = row.getLong("periodtype");
            if (type == 0L) {
                DynamicObject policy = DataStore.find("cal_bd_calpolicy", row.get("calpolicy"));
                type = policy == null ? 0L : policy.getLong("periodtype");
            }
            if (type != 0L) {
                periodTypes.add(type);
            }
        }
        if (periodTypes.isEmpty()) {
            return new QFilter("periodtype", ">", 0L);
        }
        return new QFilter("periodtype", "in", periodTypes);
    }

    /** Books enabled for the app in the org whose initialisation is ended (a cal_sysctrlentity line with isendinit). */
    public static QFilter getEndInitCostAccountIdsFilter(Long orgId, String appNum) {
        Set<Long> ended = new LinkedHashSet<>();
        DynamicObjectCollection rows = QueryServiceHelper.query("cal_sysctrlentity",
                "entry.costaccount costaccount, entry.isendinit isendinit",
                new QFilter[]{new QFilter("org", "=", orgId)});
        for (DynamicObject row : rows) {
            if (row.getBoolean("isendinit")) {
                ended.add(row.getLong("costaccount"));
            }
        }
        Set<Long> ids = new LinkedHashSet<>();
        for (Long book : enabledBooks(Collections.singletonList(orgId), appNum).keySet()) {
            if (ended.contains(book)) {
                ids.add(book);
            }
        }
        return new QFilter("id", "in", ids);
    }

    /** Books enabled (entryentity.isenabled) for the app in any of the orgs. */
    public static QFilter getUseEnabledCostAccountIdsFilter(List<Long> orgIds, String appNum) {
        return new QFilter("id", "in", new LinkedHashSet<>(enabledBooks(orgIds, appNum).keySet()));
    }

    /** Books enabled (entryentity.isenabled) for the app in the org. */
    public static QFilter getEnabledCostAccountIdsFilter(Long orgId, String appId) {
        return new QFilter("id", "in",
                new LinkedHashSet<>(enabledBooks(Collections.singletonList(orgId), appId).keySet()));
    }

    /** The org's default book for the app: its only enabled book, else the enabled main book; null when none. */
    public static Long getCostAccountByOrg(Long orgId, String appId) {
        Map<Long, Boolean> books = enabledBooks(Collections.singletonList(orgId), appId);
        if (books.size() == 1) {
            return books.keySet().iterator().next();
        }
        for (Map.Entry<Long, Boolean> e : books.entrySet()) {
            if (e.getValue()) {
                return e.getKey();
            }
        }
        return null;
    }

    /** The calculation policies (entryentity.calpolicy) of the books. */
    public static Set<Long> getCalPolicyByCostAccount(Set<Long> costAccountIds) {
        Set<Long> policies = new LinkedHashSet<>();
        if (costAccountIds == null || costAccountIds.isEmpty()) {
            return policies;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("sca_startstdcost", "entryentity.calpolicy calpolicy",
                new QFilter[]{new QFilter("entryentity.costaccount", "in", costAccountIds)});
        for (DynamicObject row : rows) {
            if (row.getLong("calpolicy") != 0L) {
                policies.add(row.getLong("calpolicy"));
            }
        }
        return policies;
    }

    /** Rows {currency} of the policies (cal_bd_calpolicy) that name a currency. */
    public static DynamicObjectCollection getCurrencyByCalPolicy(Set<Long> calPolicyIds) {
        if (calPolicyIds == null || calPolicyIds.isEmpty()) {
            return new DynamicObjectCollection();
        }
        return QueryServiceHelper.query("cal_bd_calpolicy", "currency",
                new QFilter[]{new QFilter("id", "in", calPolicyIds), new QFilter("currency", "is not null", null)});
    }

    /** True when the books' policies use more than one currency (i.e. true = NOT the same). */
    public static Boolean validateCurrencyWhenChooseCostAcc(Set<Long> costAccountIds) {
        Set<Long> currencies = new LinkedHashSet<>();
        for (DynamicObject row : getCurrencyByCalPolicy(getCalPolicyByCostAccount(costAccountIds))) {
            currencies.add(row.getLong("currency"));
        }
        return currencies.size() > 1;
    }

    /** Enabled books of the orgs for the app (appnum not checked when blank): book id -> is it the main book. */
    private static Map<Long, Boolean> enabledBooks(Collection<Long> orgIds, String appNum) {
        Map<Long, Boolean> books = new LinkedHashMap<>();
        if (orgIds == null || orgIds.isEmpty()) {
            return books;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "in", orgIds));
        filters.add(new QFilter("entryentity.isenabled", "=", Boolean.TRUE));
        if (!isBlank(appNum)) {
            filters.add(new QFilter("appnum", "=", appNum));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("sca_startstdcost",
                "entryentity.costaccount accountid, entryentity.costaccount.ismainaccount ismainaccount",
                filters.toArray(new QFilter[0]));
        for (DynamicObject row : rows) {
            long book = row.getLong("accountid");
            if (book == 0L) {
                continue;
            }
            boolean main = row.getBoolean("ismainaccount");
            if (!main) {
                DynamicObject account = DataStore.find("cal_bd_costaccount", book);
                main = account != null && account.getBoolean("ismainaccount");
            }
            books.put(book, books.containsKey(book) ? books.get(book) || main : main);
        }
        return books;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
