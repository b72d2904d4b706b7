// Stand-in for Kingdee's kd.macc.cad.common.enums.SysParamEnum: codes of the cost-accounting system parameters.
// Reads: no data (RESTORECALCRANGE_TRANSDIRBILL is the code that cad_sysparam.restorecalcrange contains when direct-transfer bills are in the reduction range).
package kd.macc.cad.common.enums;

public enum SysParamEnum {
    /** Reduction range includes direct-transfer bills: a cad_sysparam.restorecalcrange comma string contains it. */
    RESTORECALCRANGE_TRANSDIRBILL("TRANSDIRBILL");

    private final String value;

    SysParamEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
