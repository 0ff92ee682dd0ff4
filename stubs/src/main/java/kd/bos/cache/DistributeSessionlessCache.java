/* Stand-in of the platform's distributed cache: one in-memory map of this process. */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public void put(String key, String value) {
        values.put(key, value);
    }

    /**
     * The timeout is ignored here, so entries never expire, unlike the platform cache.
     */
    public void put(String key, String value, int timeoutSeconds) {
        values.put(key, value);
    }

    public String get(String key) {
        return values.get(key);
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public void remove(String key) {
        values.remove(key);
    }
}
