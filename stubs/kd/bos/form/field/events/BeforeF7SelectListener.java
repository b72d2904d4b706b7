// Stand-in for Cosmic's kd.bos.form.field.events.BeforeF7SelectListener: hears that a basedata list (F7) is about to open.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
