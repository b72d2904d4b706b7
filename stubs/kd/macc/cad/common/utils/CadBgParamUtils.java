// Stand-in for Kingdee's kd.macc.cad.common.utils.CadBgParamUtils: the cost-accounting background parameters.
// Reads: cad_bgparam (key, value).
package kd.macc.cad.common.utils;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;

public class CadBgParamUtils {

    /** The integer value of the cad_bgparam row with that key; the default when there is none or it is no integer. */
    public static int getCadParamForInt(String key, int defaultValue) {
        for (DynamicObject row : DataStore.rows("cad_bgparam")) {
            if (key != null && key.equals(row.getString("key")) && row.get("value") != null) {
                try {
                    return new java.math.BigDecimal(row.getString("value").trim()).intValueExact();
                } catch (ArithmeticException | NumberFormatException e) {
                    return defaultValue;
                }
            }
        }
        return defaultValue;
    }
}
