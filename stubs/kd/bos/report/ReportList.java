// Stand-in for Cosmic's kd.bos.report.ReportList: the result grid of a report form (control "reportlistap").
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;

public class ReportList extends Control {
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();

    public ReportList(String key) {
        super(key);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    /** The listeners in the order added (the host calls them when the user clicks a hyperlink cell). */
    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperClickListeners;
    }
}
