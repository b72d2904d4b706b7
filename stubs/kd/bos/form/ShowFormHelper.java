// Stand-in for Cosmic's kd.bos.form.ShowFormHelper: builds the show parameter of a list form.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    /** A list of the rows of entity formId (the host lets the user pick among those passing its filters). */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style) {
        // isMultiSelect and f7Style are ignored in this stub, unlike Cosmic.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(formId);
        return parameter;
    }
}
