// Stand-in for Kingdee's kd.macc.cad.common.helper.PeriodHelper: the books' system-control lines (period type, start and current period).
// Reads: cal_sysctrlentity (org, entry.costaccount, entry.calpolicy[.periodtype], entry.startperiod, entry.currentperiod), cal_bd_calpolicy (id, periodtype), bd_period (id, ...).
package kd.macc.cad.common.helper;

import java.util.List;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PeriodHelper {

    /** The book's current period (the bd_period row, else an object holding just its id); null when none. */
    public static DynamicObject getCurrentPeriod(Long costAccountId) {
        DynamicObjectCollection rows = QueryServiceHelper.query("cal_sysctrlentity", "entry.currentperiod currentperiod",
                new QFilter[]{new QFilter("entry.costaccount", "=", costAccountId)});
        for (DynamicObject row : rows) {
            long periodId = row.getLong("currentperiod");
            if (periodId != 0L) {
                DynamicObject period = DataStore.find("bd_period", periodId);
                if (period == null) {
                    period = new DynamicObject("bd_period");
                    period.set("id", periodId);
                }
                return period;
            }
        }
        return null;
    }

    /**
     * One row per system-control line of the books: org, costaccount, calpolicy, periodtype (of the policy, inline or
     * from cal_bd_calpolicy), startperiod, currentperiod (ids).
     */
    public static DynamicObjectCollection getSysCtrlEntity(List<Long> costAccountIds) {
        if (costAccountIds == null || costAccountIds.isEmpty()) {
            return new DynamicObjectCollection();
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("cal_sysctrlentity",
                "org, entry.costaccount costaccount, entry.calpolicy calpolicy, entry.calpolicy.periodtype periodtype, "
                        + "entry.startperiod startperiod, entry.currentperiod currentperiod",
                new QFilter[]{new QFilter("entry.costaccount", "in", costAccountIds)});
        for (DynamicObject row : rows) {
            if (row.get("periodtype") == null && row.get("calpolicy") != null) {
                DynamicObject policy = DataStore.find("cal_bd_calpolicy", row.get("calpolicy"));
                if (policy != null) {
                    row.set("periodtype", policy.getLong("periodtype"));
                }
            }
        }
        return rows;
    }
}
