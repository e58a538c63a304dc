// Stand-in for the host platform (kd.bos): the request's user, org, account and tenant, read from the run's
// context (kd.bos.host.Store.context(): "userId", "orgId", "accountId", "tenantId", "lang", "requestId").
package kd.bos.context;

import java.util.Locale;
import java.util.UUID;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Store;

public class RequestContext {
    /** The user's language. */
    public static final class Lang {
        private final Locale locale;

        Lang(Locale locale) {
            this.locale = locale;
        }

        public Locale getLocale() {
            return locale;
        }

        @Override
        public String toString() {
            return locale.toString();
        }
    }

    private final JSONObject values;

    private RequestContext(JSONObject values) {
        this.values = values;
    }

    public static RequestContext get() {
        return new RequestContext(Store.get().context());
    }

    /** Makes a copy of the context the current one (of this thread: there is one, the run's). */
    public static RequestContext copyAndSet(RequestContext context) {
        if (context.values != Store.get().context()) {
            Store.get().context().putAll(context.values);
        }
        return get();
    }

    public String getAccountId() {
        return values.getString("accountId");
    }

    public String getTenantId() {
        return values.getString("tenantId");
    }

    public long getCurrUserId() {
        Long id = values.getLong("userId");
        return id == null ? 0L : id;
    }

    public String getUserId() {
        return String.valueOf(getCurrUserId());
    }

    public long getOrgId() {
        Long id = values.getLong("orgId");
        return id == null ? 0L : id;
    }

    public Lang getLang() {
        String lang = values.getString("lang");
        return new Lang(lang == null ? Locale.SIMPLIFIED_CHINESE : Locale.forLanguageTag(lang.replace('_', '-')));
    }

    public String getRequestId() {
        if (values.getString("requestId") == null) {
            values.put("requestId", UUID.randomUUID().toString());
        }
        return values.getString("requestId");
    }
}
