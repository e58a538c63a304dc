// Stand-in for the host platform (kd.bos): resource texts; returns the text given.
package kd.bos.dataentity.resource;

public final class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String resId, String project, Object... args) {
        return text;
    }

    /** The current user's language code ("zh_CN", "en_US": the run's context "lang"), as names by language are keyed. */
    public static String getLanguage() {
        return kd.bos.context.RequestContext.get().getLang().toString();
    }
}
