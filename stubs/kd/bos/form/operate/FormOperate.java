// Stand-in for Cosmic's kd.bos.form.operate.FormOperate: an operation of a form (e.g. "exportexcel"), known by key.
package kd.bos.form.operate;

public class FormOperate {
    private final String operateKey;

    public FormOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
