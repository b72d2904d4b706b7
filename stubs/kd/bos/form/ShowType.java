// Stand-in for Cosmic's kd.bos.form.ShowType: where a shown form opens.
package kd.bos.form;

public enum ShowType {
    MainNewTabPage,
    Modal
}
