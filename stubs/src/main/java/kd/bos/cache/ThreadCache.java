// Stand-in for the host platform: a per-thread cache of computed values.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

    /** cacheNull: a null value is kept too, so the supplier runs once per thread and key. */
    public static Object get(String key, Supplier<?> supplier, boolean cacheNull) {
        Map<String, Object> cache = CACHE.get();
        if (!cache.containsKey(key)) {
            Object value = supplier.get();
            if (value != null || cacheNull) {
                cache.put(key, value);
            }
            return value;
        }
        return cache.get(key);
    }

    public static void clear() {
        CACHE.get().clear();
    }
}
