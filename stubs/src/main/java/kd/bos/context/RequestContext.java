/* Stand-in of the platform's request context: the user, org, tenant and account of the current
 * request, read from host.properties; the host console changes it and ThreadPools carries it. */
package kd.bos.context;

import java.io.InputStream;
import java.util.Properties;

import kd.bos.lang.Lang;

public class RequestContext {
    private static final Properties PROPS = new Properties();
    private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>();
    private static RequestContext global;

    static {
        try (InputStream in = RequestContext.class.getResourceAsStream("/host.properties")) {
            if (in != null) {
                PROPS.load(in);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private long currUserId = Long.parseLong(PROPS.getProperty("user", "1"));
    private long orgId = Long.parseLong(PROPS.getProperty("org", "100000"));
    private String tenantId = PROPS.getProperty("tenant");
    private String accountId = PROPS.getProperty("account");

    public static String getProperty(String key) {
        return System.getProperty("host." + key, PROPS.getProperty(key));
    }

    private static final java.util.Set<Long> ADMINS = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** The admin user of host.properties, and users the host console made admins. */
    public static boolean isAdmin(long userId) {
        return userId == Long.parseLong(getProperty("adminuser")) || ADMINS.contains(userId);
    }

    public static void addAdmin(long userId) {
        ADMINS.add(userId);
    }

    public static synchronized RequestContext get() {
        RequestContext ctx = CURRENT.get();
        if (ctx != null) {
            return ctx;
        }
        if (global == null) {
            global = new RequestContext();
        }
        return global;
    }

    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    public RequestContext copy() {
        RequestContext c = new RequestContext();
        c.currUserId = currUserId;
        c.orgId = orgId;
        c.tenantId = tenantId;
        c.accountId = accountId;
        return c;
    }

    /**
     * Always zh_CN in this stub; the platform returns the request's language.
     */
    public Lang getLang() {
        return Lang.zh_CN;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }
}
