/* Stand-in of the platform's cache availability policy (nothing to tune in memory). */
package kd.bos.cache;

public class DistributeCacheHAPolicy {
    public DistributeCacheHAPolicy(boolean first, boolean second) {
    }
}
