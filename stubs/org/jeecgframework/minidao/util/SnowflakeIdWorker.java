// Stand-in for the minidao id generator of the same name: unique, increasing 64-bit ids
// (milliseconds since 2020, then a 22-bit sequence within the millisecond).
package org.jeecgframework.minidao.util;

public class SnowflakeIdWorker {
    private static final long EPOCH = 1577836800000L;
    private static final long SEQUENCE_MASK = (1L << 22) - 1;
    private static long lastTime = -1L;
    private static long sequence = 0L;

    public static synchronized long generateId() {
        long now = System.currentTimeMillis();
        if (now <= lastTime) {
            now = lastTime;
            sequence = (sequence + 1) & SEQUENCE_MASK;
            if (sequence == 0) {
                now = ++lastTime;
            }
        } else {
            sequence = 0L;
        }
        lastTime = now;
        return ((now - EPOCH) << 22) | sequence;
    }
}
