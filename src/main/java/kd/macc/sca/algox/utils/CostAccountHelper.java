package kd.macc.sca.algox.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Cost accounts (books) of the standard-cost module.
 */
public final class CostAccountHelper {

    private CostAccountHelper() {
    }

    /**
     * The default book of an accounting org for an app: among the books the org has enabled for standard costing
     * ({@code sca_startstdcost}: org, appnum, entryentity.costaccount, entryentity.isenabled), the only one, else the
     * main one ({@code entryentity.costaccount.ismainaccount}); 0 when there is none. A blank app number matches any app.
     */
    public static Long getDefaultAccountByAcctOrg(Long orgId, String appNum) {
        if (orgId == null) {
            return 0L;
        }
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter("entryentity.isenabled", "=", Boolean.TRUE));
        if (appNum != null && !appNum.trim().isEmpty()) {
            filters.add(new QFilter("appnum", "=", appNum));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("sca_startstdcost",
                "entryentity.costaccount accountid, entryentity.costaccount.ismainaccount ismainaccount",
                filters.toArray(new QFilter[0]));
        Map<Long, Boolean> books = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            long book = row.getLong("accountid");
            if (book != 0L) {
                books.put(book, Boolean.TRUE.equals(books.get(book)) || row.getBoolean("ismainaccount"));
            }
        }
        if (books.size() == 1) {
            return books.keySet().iterator().next();
        }
        for (Map.Entry<Long, Boolean> book : books.entrySet()) {
            if (book.getValue()) {
                return book.getKey();
            }
        }
        return 0L;
    }
}
