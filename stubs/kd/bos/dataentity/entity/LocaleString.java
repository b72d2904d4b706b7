// Stand-in for Cosmic's kd.bos.dataentity.entity.LocaleString: a text in the user's language (one language here).
package kd.bos.dataentity.entity;

public class LocaleString {
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
