/* Stand-in of the platform's cache factory. */
package kd.bos.cache;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private static final DistributeSessionlessCache DISTRIBUTED = new DistributeSessionlessCache();
    private static final TempFileCache TEMP_FILES = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    /**
     * Every region shares one cache here; the platform keeps regions apart.
     */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return DISTRIBUTED;
    }

    public TempFileCache getTempFileCache() {
        return TEMP_FILES;
    }
}
