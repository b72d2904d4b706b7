// Stand-in for Kingdee's kd.macc.cad.common.helper.CurrencyHelper: the currency of a cost account.
// Reads: as CalcRptHelper.getCurrency: the book's calpolicy (else sca_startstdcost entryentity.costaccount/entryentity.calpolicy), cal_bd_calpolicy (id, currency).
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class CurrencyHelper {

    /** The currency id of the book's calculation policy; null when none. */
    public static Long getCurrency(DynamicObject costAccount) {
        return CalcRptHelper.getCurrency(costAccount);
    }
}
