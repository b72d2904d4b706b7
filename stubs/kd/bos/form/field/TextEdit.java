// Stand-in for Cosmic's kd.bos.form.field.TextEdit: the editor of a text field, which can be clicked.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;

public class TextEdit extends Control {
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public TextEdit(String key) {
        super(key);
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** The listeners in the order added (the host calls them when the user clicks the field). */
    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }
}
