// Stand-in for the host platform (kd.bos): resource texts; returns the text given.
package kd.bos.dataentity.resource;

import java.util.Locale;

public final class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String resId, String project, Object... args) {
        return text;
    }

    public static Locale getLanguage() {
        return Locale.SIMPLIFIED_CHINESE;
    }
}
