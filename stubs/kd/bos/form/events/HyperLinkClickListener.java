// Stand-in for Cosmic's kd.bos.form.events.HyperLinkClickListener: hears hyperlink clicks in a report list.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent evt);
}
