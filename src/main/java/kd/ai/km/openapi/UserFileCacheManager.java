/*
 * Keeps the upload status entries of one repository group (key repoId_groupNumber) as a JSON list
 * in the platform's distributed cache, so the upload thread and later status calls see the same
 * entries.
 */
package kd.ai.km.openapi;

import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;

public class UserFileCacheManager {
    private static final String CACHE_PREFIX = "aikm_uploadfile_";

    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache(null, new DistributeCacheHAPolicy(true, true));

    private final String cacheKey;

    public UserFileCacheManager(String key) {
        this.cacheKey = CACHE_PREFIX + key;
    }

    public synchronized List<UserFileInfo> get() {
        return JSON.parseArray(cache.contains(cacheKey) ? cache.get(cacheKey) : "[]", UserFileInfo.class);
    }

    public synchronized void put(UserFileInfo info) {
        List<UserFileInfo> infos = get();
        infos.add(info);
        cache.put(cacheKey, JSON.toJSONString(infos));
    }

    public synchronized void update(UserFileInfo info) {
        List<UserFileInfo> infos = get();
        infos.replaceAll(o -> o.getFileId().equals(info.getFileId()) ? info : o);
        cache.put(cacheKey, JSON.toJSONString(infos));
    }

    public synchronized boolean remove(Long fileId) {
        List<UserFileInfo> infos = get();
        boolean removed = infos.removeIf(o -> o.getFileId().equals(fileId));
        cache.put(cacheKey, JSON.toJSONString(infos));
        return removed;
    }
}
