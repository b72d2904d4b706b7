// Stand-in for Cosmic's kd.bos.form.IPageCache: a form page's string cache (in memory here).
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);
}
