// Stand-in for Cosmic's kd.bos.form.field.MulBasedataEdit: the editor of a multi-select basedata field.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {

    public MulBasedataEdit(String key) {
        super(key);
    }
}
