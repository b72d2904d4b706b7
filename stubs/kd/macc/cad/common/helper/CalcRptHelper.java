// Stand-in for Kingdee's kd.macc.cad.common.helper.CalcRptHelper: a book's current period and currency, and the report's required-field check.
// Reads: cal_sysctrlentity (org, entry.costaccount, entry.currentperiod), the cost account object's calpolicy (else sca_startstdcost entryentity.costaccount/entryentity.calpolicy), cal_bd_calpolicy (id, currency).
package kd.macc.cad.common.helper;

import java.util.Collection;
import java.util.List;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CalcRptHelper {

    /** The book's current period in the org (cal_sysctrlentity); 0 when none. */
    public static Long getCurrPeriod(Long orgId, Long costAccountId) {
        DynamicObjectCollection rows = QueryServiceHelper.query("cal_sysctrlentity", "entry.currentperiod currentperiod",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("entry.costaccount", "=", costAccountId)});
        for (DynamicObject row : rows) {
            if (row.getLong("currentperiod") != 0L) {
                return row.getLong("currentperiod");
            }
        }
        return 0L;
    }

    /** The currency of the book's calculation policy; null when the book or its policy names none. */
    public static Long getCurrency(DynamicObject costAccount) {
        if (costAccount == null) {
            return null;
        }
        Object policy = costAccount.get("calpolicy");
        if (policy instanceof DynamicObject && ((DynamicObject) policy).get("currency") != null) {
            return ((DynamicObject) policy).getLong("currency");
        }
        Object policyId = policy instanceof DynamicObject ? ((DynamicObject) policy).getPkValue() : policy;
        if (policyId == null) {
            DynamicObject row = QueryServiceHelper.queryOne("sca_startstdcost", "entryentity.calpolicy calpolicy",
                    new QFilter[]{new QFilter("entryentity.costaccount", "=", costAccount.getPkValue()),
                            new QFilter("entryentity.calpolicy", "is not null", null)});
            policyId = row == null ? null : row.get("calpolicy");
        }
        DynamicObject policyRow = policyId == null ? null : DataStore.find("cal_bd_calpolicy", policyId);
        if (policyRow == null || policyRow.get("currency") == null) {
            return null;
        }
        return policyRow.getLong("currency");
    }

    /** True when every named filter item holds a value (not null, not blank, not 0, not an empty collection). */
    public static boolean verifyMustInput(ReportQueryParam queryParam, List<String> props) {
        if (props == null || props.isEmpty()) {
            return true;
        }
        if (queryParam == null || queryParam.getFilter() == null) {
            return false;
        }
        for (String prop : props) {
            FilterItemInfo item = queryParam.getFilter().getFilterItem(prop);
            if (item == null || isEmpty(item.getValue())) {
                return false;
            }
        }
        return true;
    }

    private static boolean isEmpty(Object v) {
        if (v == null) {
            return true;
        }
        if (v instanceof String) {
            return ((String) v).trim().isEmpty();
        }
        if (v instanceof Collection) {
            return ((Collection<?>) v).isEmpty();
        }
        if (v instanceof Object[]) {
            return ((Object[]) v).length == 0;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() == 0d;
        }
        return false;
    }
}
