// Stand-in for Kingdee's kd.macc.cad.common.helper.CostAccountHelper: the default cost account of an accounting org.
// Reads: as StartCostHelper.getCostAccountByOrg: sca_startstdcost (org, appnum, entryentity.costaccount[.ismainaccount], entryentity.isenabled), cal_bd_costaccount (id, ismainaccount).
package kd.macc.cad.common.helper;

public class CostAccountHelper {

    /** The org's only enabled book for the app, else its enabled main book; 0 when none. */
    public static Long getCostAccountByAccoutOrg(Long orgId, String appId) {
        Long book = StartCostHelper.getCostAccountByOrg(orgId, appId);
        return book == null ? 0L : book;
    }
}
