// Stand-in for the host platform: a per-thread cache of computed values.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

    public static Object get(String key, Supplier<?> supplier) {
        return CACHE.get().computeIfAbsent(key, k -> supplier.get());
    }

    public static void clear() {
        CACHE.get().clear();
    }
}
