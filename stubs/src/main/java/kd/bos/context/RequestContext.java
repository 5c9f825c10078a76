// Stand-in for the host platform: the current request's user and org, from system properties kd.user.id and kd.org.id.
package kd.bos.context;

public class RequestContext {
    private static final RequestContext INSTANCE = new RequestContext();

    public static RequestContext get() {
        return INSTANCE;
    }

    public long getCurrUserId() {
        return Long.getLong("kd.user.id", 1L);
    }

    public Long getOrgId() {
        return Long.getLong("kd.org.id", 1L);
    }
}
