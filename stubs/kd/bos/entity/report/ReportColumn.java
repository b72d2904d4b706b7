// Stand-in for Cosmic's kd.bos.entity.report.ReportColumn: a grid column bound to a data field.
package kd.bos.entity.report;

/**
 * Keeps column settings in fields, but the hide-single-column-row, no-display-scale-zero and
 * zero-show setters store nothing, unlike Cosmic.
 */
public class ReportColumn extends AbstractReportColumn {
    private String fieldType;
    private boolean hide;
    private boolean hyperlink;
    private String currencyField;
    private String measureUnitField;

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public boolean isHyperlink() {
        return hyperlink;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    public void setCurrencyField(String currencyField) {
        this.currencyField = currencyField;
    }

    public void setMeasureUnitField(String measureUnitField) {
        this.measureUnitField = measureUnitField;
    }

    public void setHideSingleColumnRow(boolean hideSingleColumnRow) {
    }

    public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
    }

    public void setZeroShow(boolean zeroShow) {
    }
}
