// Stand-in for Cosmic's kd.bos.dataentity.resource.ResManager: resource texts; one language, so the given text itself.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resId, String module, Object... args) {
        return text;
    }

    /** The text with its placeholders %1, %2, ... replaced by the arguments. */
    public static String loadResFormat(String text, String resId, String module, Object... args) {
        String result = text;
        for (int i = args.length; i > 0; i--) {
            result = result.replace("%" + i, String.valueOf(args[i - 1]));
        }
        return result;
    }
}
