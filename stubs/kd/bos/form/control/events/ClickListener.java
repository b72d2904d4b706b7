// Stand-in for Cosmic's kd.bos.form.control.events.ClickListener: hears clicks on a control (event source: the control).
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    void click(EventObject evt);
}
