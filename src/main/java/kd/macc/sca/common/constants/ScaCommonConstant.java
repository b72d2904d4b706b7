package kd.macc.sca.common.constants;

/**
 * Constants shared by the standard-cost module.
 */
public final class ScaCommonConstant {

    /**
     * Constants only; the private constructor keeps the class from being instantiated.
     */
    private ScaCommonConstant() {
    }

    /**
     * Id of the measure unit "hour". Resource quantities are converted to it: unit 9 (minute) divided by 60 and unit 8
     * divided by 3600 (ProExecutionNullFunction); resource rates are given in unit 10 (ProExecutionHandleDataRow
     * {@code 10 as resourceunit}, ProExecutionClacDealFunction sets baseunit 10 on resource rows).
     */
    public static final Long HOUR = 10L;
}
