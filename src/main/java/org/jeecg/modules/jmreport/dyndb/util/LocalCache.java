/*
 * Keeps values in memory by key, each with an absolute expiry time in epoch milliseconds, where 0
 * means the entry never expires. Expiry is checked only when get reads an entry, and get then
 * drops the expired entry. put and putWithExpire replace whole entries, while increment changes
 * the stored value in place. As a Spring component, one shared instance backs its callers through
 * a ConcurrentHashMap.
 */
package org.jeecg.modules.jmreport.dyndb.util;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Builder;
import lombok.Data;
import org.jeecg.modules.jmreport.common.drawing.ValueUtils;
import org.springframework.stereotype.Component;

@Component
public class LocalCache implements Serializable {


    private Map<String,CacheEntry> cache=new ConcurrentHashMap<>();


    /**
     * 内部类 简化实现
     */
    @Data
    @Builder
    static class CacheEntry{
        CacheEntry(long expireTime, Object value) {
            this.expireTime = expireTime;
            this.value = value;
        }
        private long expireTime;
        private Object value;
    }


    /**
     * put方法不设置超时时间
     */
    public void put(String k,Object v){
        CacheEntry cacheEntry=CacheEntry.builder()
                .expireTime(0).value(v).build();
        cache.put(k,cacheEntry);
    }

    /**
     * The key must already exist: a missing key leaves ce null and throws. The old value is read
     * through ValueUtils.toInteger with 0 as the fallback, and the entry keeps its expiry time.
     */
    public synchronized void increment(String k,int value){
        CacheEntry ce=cache.get(k);
        ce.setValue(ValueUtils.toInteger(ce.getValue(),0)+value);
        cache.put(k,ce);
    }

    /**
     * 根据duration 自动计算好时间
     * putWithExpire("xx",yy,500)   yy最多可活500ms
     */
    public void putWithExpire(String k,Object v,long duration){
        // Example: a duration of 500 at time 1000 gives an expireTime of 1500.
        long expireTime=System.currentTimeMillis()+duration;   //获得超时(到期)时间
        CacheEntry cacheEntry=CacheEntry.builder()
                .expireTime(expireTime).value(v).build();  //构造单个缓存实体
        cache.put(k,cacheEntry); //设置进缓存中


    }


    public Object get(String k){
        CacheEntry ce=cache.get(k);
        if(ce==null){
            return null;
        }
        long expireTime=ce.getExpireTime();
        // With expireTime 1500, a get at 1500 still returns the value and a get at 1501 returns
        // null. remove(k, ce) deletes only while the key still maps to this entry, so a newer put
        // made in the meantime survives.
        if(expireTime!=0&&expireTime<System.currentTimeMillis()){ //缓存失效
            cache.remove(k,ce);
            return null;
        }
        return ce.value;
    }


}
