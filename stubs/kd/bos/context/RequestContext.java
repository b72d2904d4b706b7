// Stand-in for Cosmic's kd.bos.context.RequestContext: the signed-in user and current org, set by the host.
package kd.bos.context;

public class RequestContext {
    /**
     * This stub keeps one context for the whole process; Cosmic keeps one per request thread.
     */
    private static RequestContext current = new RequestContext();
    private long userId;
    private long orgId;

    public static RequestContext get() {
        return current;
    }

    public static RequestContext getOrCreate() {
        return current;
    }

    public static void set(long userId, long orgId) {
        current = new RequestContext();
        current.userId = userId;
        current.orgId = orgId;
    }

    public long getCurrUserId() {
        return userId;
    }

    public long getOrgId() {
        return orgId;
    }
}
