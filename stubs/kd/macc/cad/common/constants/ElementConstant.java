// Stand-in for the cost-accounting base module's kd.macc.cad.common.constants.ElementConstant.
package kd.macc.cad.common.constants;

public final class ElementConstant {

    private ElementConstant() {
    }

    /** Id of the cost element "resource" (a plain id chosen for the stand-in data: 3). */
    public static final Long RESOURCE_ID = 3L;
}
