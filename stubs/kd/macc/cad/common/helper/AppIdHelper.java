// Stand-in for Kingdee's kd.macc.cad.common.helper.AppIdHelper: the app number of the open form.
// Reads: no data, only the form's show parameter (getFormShowParameter().getAppId()).
package kd.macc.cad.common.helper;

import kd.bos.form.IFormView;

public class AppIdHelper {

    /** The app of the form's show parameter (e.g. "sca"); null when the form has none. */
    public static String getCurAppNum(IFormView view) {
        if (view == null || view.getFormShowParameter() == null) {
            return null;
        }
        return view.getFormShowParameter().getAppId();
    }

    /** As getCurAppNum, "sca" when the form names no app. */
    public static String getCurAppNumAndDefaultSca(IFormView view) {
        String app = getCurAppNum(view);
        return app == null || app.trim().isEmpty() ? "sca" : app;
    }
}
